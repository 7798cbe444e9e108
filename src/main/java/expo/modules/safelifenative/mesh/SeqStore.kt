/*
 * Durable high-water mark that SeqAllocator reads once and raises in blocks.
 */
package expo.modules.safelifenative.mesh

interface SeqStore {
  fun reservedThrough(): Long
  fun reserveThrough(value: Long)
}
