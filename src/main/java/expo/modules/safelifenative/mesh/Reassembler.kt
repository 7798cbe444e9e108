/*
 * Rebuilds messages from GATT frames, where each frame has a 16-bit message id, a chunk index and
 * a chunk count. Chunks with the same id fill slots until every slot is set, and are then joined
 * in index order.
 */
package expo.modules.safelifenative.mesh

/** GATT mesh reassembly. Frame = msgId u16 ‖ idx u8 ‖ count u8 ‖ chunk. */
class Reassembler(private val clock: () -> Long) {
  private class Partial(val count: Int, val startedAt: Long) {
    val parts = arrayOfNulls<ByteArray>(count); var bytes = 0
  }

  private val partial = linkedMapOf<Int, Partial>()
  val inFlight: Int get() = partial.size

  fun feed(frame: ByteArray): ByteArray? {
    val now = clock()
    // Expiry runs before the size check, so even a too-short frame clears timed-out partial
    // messages.
    partial.entries.removeAll { now - it.value.startedAt > Frames.MESSAGE_TIMEOUT_MS }
    if (frame.size < Frames.HEADER) return null
    val msgId = Bytes.readU16(frame, 0); val idx = Bytes.readU8(frame, 2); val count = Bytes.readU8(frame, 3)
    if (count !in 1..Frames.MAX_FRAMES || idx >= count) { partial.remove(msgId); return null }
    // A new id is refused while MAX_IN_FLIGHT partials are pending, and the early return leaves
    // the map unchanged.
    partial.getOrPut(msgId) { if (partial.size >= Frames.MAX_IN_FLIGHT) return null; Partial(count, now) }
    val p = partial[msgId]!!
    // A count that disagrees with the first frame, or a repeated index, discards the whole
    // message.
    if (p.count != count || p.parts[idx] != null) { partial.remove(msgId); return null }
    val chunk = Bytes.slice(frame, Frames.HEADER, frame.size); p.bytes += chunk.size
    if (p.bytes > Frames.MAX_MESSAGE) { partial.remove(msgId); return null }
    p.parts[idx] = chunk
    if (p.parts.all { it != null }) { partial.remove(msgId); return Bytes.concat(*p.parts.map { it!! }.toTypedArray()) }
    return null
  }
}
