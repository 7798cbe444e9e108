package expo.modules.safelifenative.mesh

/** Reserving allocator: hands out seq in memory, bumping the durable high-water in blocks. */
class SeqAllocator(private val store: SeqStore, private val block: Int = 64) {
  private var next = -1L
  private var limit = -1L

  @Synchronized
  fun next(): Long? {
    // Resumes after the durable high-water, so seqs reserved but unused before a restart are
    // skipped.
    if (next < 0) { next = store.reservedThrough() + 1; limit = next - 1 }
    val seq = next
    if (seq > MAX_SEQ) return null // exhausted
    if (seq > limit) {
      // Example: seq 1 with block 64 persists 64.
      val newHigh = minOf(MAX_SEQ, seq + block - 1)
      store.reserveThrough(newHigh); limit = newHigh
    }
    next = seq + 1
    return seq
  }

  companion object {
    const val MAX_SEQ = 0xffffffffL
  }
}
