package expo.modules.safelifenative.mesh

object Frames {
    const val MAX_MESSAGE = 4096
    const val MAX_FRAMES = 16
    const val HEADER = 4
    const val MAX_IN_FLIGHT = 8
    const val MESSAGE_TIMEOUT_MS = 10_000L

    /** Split a message into frames sized to fit the negotiated MTU. */
    fun split(msgId: Int, message: ByteArray, mtu: Int): List<ByteArray>? {
        val size = payloadSize(mtu)
        // Example: mtu 23 gives a 16-byte payload, so 16 frames carry at most 256 bytes. At mtu
        // 517 a 4096-byte message needs 9 frames.
        if (size <= 0 || message.isEmpty() || message.size > MAX_MESSAGE) return null
        val total = (message.size + size - 1) / size
        if (total > MAX_FRAMES) return null

        val frames = ArrayList<ByteArray>(total)
        for (i in 0 until total) {
            val from = i * size
            val to = minOf(message.size, from + size)
            // Frame index and total are single bytes, and the message id is cut to 16 bits.
            frames += Bytes.concat(
                Bytes.u16(msgId and 0xFFFF), Bytes.u8(i), Bytes.u8(total), Bytes.slice(message, from, to)
            )
        }
        return frames
    }

    /**
     * Subtracts the 4-byte frame header from the ATT payload (the MTU less its 3-byte header), which
     * an attribute value caps at 512 bytes.
     */
    fun payloadSize(mtu: Int): Int = minOf(mtu - 3, 512) - HEADER
}
