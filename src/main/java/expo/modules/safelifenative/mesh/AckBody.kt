/*
 * Serializes an acknowledgement as a one-byte count followed by that many big-endian four-byte
 * sequence numbers, and parses it back.
 */
package expo.modules.safelifenative.mesh

/** ACK body: u8 count followed by one u32 per seq. */
class AckBody(val seqs: List<Long>) {
    fun encode(): ByteArray {
        val parts = ArrayList<ByteArray>()
        parts.add(Bytes.u8(seqs.size))
        for (s in seqs) parts.add(Bytes.u32(s))
        return Bytes.concat(*parts.toTypedArray())
    }

    companion object {
        fun decode(b: ByteArray): AckBody? {
            if (b.size == 0) return null
            val count = Bytes.readU8(b, 0)
            // Accepts only 1 to 64 entries with an exact length; for example, count 2 needs 1 +
            // 2*4 = 9 bytes.
            if (count < 1 || count > 64 || b.size != 1 + count * 4) return null
            return AckBody(List(count) { Bytes.readU32(b, 1 + it * 4) })
        }
    }
}
