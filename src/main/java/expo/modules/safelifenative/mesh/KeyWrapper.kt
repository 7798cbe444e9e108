/*
 * Wraps and unwraps byte arrays; either call may return null.
 */
package expo.modules.safelifenative.mesh

internal interface KeyWrapper {
  fun wrap(plain: ByteArray): ByteArray?

  fun unwrap(blob: ByteArray): ByteArray?
}
