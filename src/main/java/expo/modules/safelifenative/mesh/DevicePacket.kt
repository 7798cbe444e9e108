/*
 * Builds, encodes and parses device packets made of a 34-byte header, at least 16 bytes of
 * ciphertext and a trailing signature. The header is always rebuilt from the fields and the
 * current ciphertext length, so encode() and signedBytes() match the object. The signed bytes are
 * the aad plus the ciphertext, and the aad leaves out ttl and hop, so forwarded() can change both
 * without breaking the signature. decode() checks length, version, type and scope before it slices
 * fields at fixed offsets.
 */
package expo.modules.safelifenative.mesh

/**
 * Пакет устройства: 34-байт заголовок + ciphertext (не меньше 16 байт) + 64-байт подпись.
 * Ciphertext тут не распарсен.
 */
class DevicePacket(
    val type: Int,
    val flags: Int,
    val ttl: Int,
    val hop: Int,
    val scope: Int,
    val keyEpoch: Int,
    val circleTag: ByteArray,
    val deviceId: ByteArray,
    val seq: Long,
    val capturedAt: Long,
    val ciphertext: ByteArray,
    val signature: ByteArray,
) {
    val originHex: String get() = Bytes.hex(deviceId)
    /**
     * Bit 0x01 of flags; the infix and binds tighter than the != comparison.
     */
    val priority: Boolean get() = flags and 0x01 != 0

    fun header(): ByteArray =
        header(type, flags, ttl, hop, scope, keyEpoch, circleTag, deviceId, seq, capturedAt, ciphertext.size)
    fun aad(): ByteArray = aadOf(header())
    fun signedBytes(): ByteArray = Bytes.concat(aad(), ciphertext)
    /**
     * deviceId followed by four bytes of seq, which is 12 bytes for an 8-byte deviceId.
     */
    fun nonce(): ByteArray = nonce(deviceId, seq)
    fun encode(): ByteArray = Bytes.concat(header(), ciphertext, signature)
    /**
     * Lowers ttl by one and raises hop by one; every field that goes into aad() is copied
     * unchanged.
     */
    fun forwarded(): DevicePacket = DevicePacket(type, flags, ttl - 1, hop + 1, scope, keyEpoch, circleTag, deviceId, seq, capturedAt, ciphertext, signature)

    companion object {
        const val VERSION = 1

        fun header(
            type: Int, flags: Int, ttl: Int, hop: Int, scope: Int, keyEpoch: Int,
            circleTag: ByteArray, deviceId: ByteArray, seq: Long, capturedAt: Long, ctLen: Int,
        ): ByteArray = Bytes.concat(
            byteArrayOf(VERSION.toByte(), type.toByte(), flags.toByte(), ttl.toByte(), hop.toByte(), scope.toByte()),
            Bytes.u16(keyEpoch),
            circleTag,
            deviceId,
            Bytes.u32(seq),
            Bytes.u32(capturedAt),
            Bytes.u16(ctLen),
        )

        /** Заголовок без ttl/hop (байты 3..4). */
        fun aadOf(header: ByteArray): ByteArray = Bytes.concat(Bytes.slice(header, 0, 3), Bytes.slice(header, 5, 34))
        fun nonce(deviceId: ByteArray, seq: Long): ByteArray = Bytes.concat(deviceId, Bytes.u32(seq))

        fun decode(b: ByteArray): DevicePacket? {
            // 114 is the smallest packet: a 34-byte header, 16 bytes of ciphertext and a 64-byte
            // signature.
            if (b.size < 114 || b.size > 512) return null
            if (Bytes.readU8(b, 0) != VERSION) return null
            val type = Bytes.readU8(b, 1)
            if (type != 1 && type != 2 && type != 3) return null
            val scope = Bytes.readU8(b, 5)
            if (scope != 1 && scope != 2) return null
            if (type == 3 && scope != 1) return null
            val ctLen = Bytes.readU16(b, 32)
            // The declared length must account for the whole buffer, which fixes the signature at
            // 64 bytes; for example, ctLen 100 needs exactly 198 bytes.
            if (ctLen < 16 || b.size != 34 + ctLen + 64) return null
            val ctEnd = 34 + ctLen
            return DevicePacket(
                type = type,
                flags = Bytes.readU8(b, 2),
                ttl = Bytes.readU8(b, 3),
                hop = Bytes.readU8(b, 4),
                scope = scope,
                keyEpoch = Bytes.readU16(b, 6),
                circleTag = Bytes.slice(b, 8, 16),
                deviceId = Bytes.slice(b, 16, 24),
                seq = Bytes.readU32(b, 24),
                capturedAt = Bytes.readU32(b, 28),
                ciphertext = Bytes.slice(b, 34, ctEnd),
                signature = Bytes.slice(b, ctEnd, b.size),
            )
        }
    }
}
