/*
 * Parses and serialises a signed server packet. It has a 39-byte header (version 1, type, scope,
 * u16 key epoch, 8-byte circle tag, 8-byte target, u32 issue time, 12-byte nonce, u16 body
 * length), then the body, then a 64-byte signature. signedBytes is the header plus body without
 * the signature, and encode appends the signature.
 */
package expo.modules.safelifenative.mesh

class ServerPacket(
  val type: Int, val scope: Int, val keyEpoch: Int, val circleTag: ByteArray,
  val target: ByteArray, val issuedAt: Long, val nonce: ByteArray,
  val body: ByteArray, val signature: ByteArray,
) {
  val targetHex: String get() = Bytes.hex(target)

  fun header(): ByteArray =
    Bytes.concat(byteArrayOf(1, type.toByte(), scope.toByte()),
      Bytes.u16(keyEpoch), circleTag, target, Bytes.u32(issuedAt), nonce, Bytes.u16(body.size))

  fun signedBytes(): ByteArray = Bytes.concat(header(), body)
  fun encode(): ByteArray = Bytes.concat(header(), body, signature)

  companion object {
    /** Parse + bounds-check. Returns null on any malformed or out-of-bounds field. */
    fun decode(b: ByteArray): ServerPacket? {
      // 103 is the smallest valid size: 39 header bytes plus a 64-byte signature with an empty
      // body.
      if (b.size < 103 || b.size > 4096) return null
      if (Bytes.readU8(b, 0) != 1) return null
      val type = Bytes.readU8(b, 1); if (type != 32 && type != 33) return null
      val scope = Bytes.readU8(b, 2); if (scope != 0 && scope != 2) return null
      // 39-byte header, then body, then a 64-byte signature
      val bodyLen = Bytes.readU16(b, 37); val total = 39 + bodyLen + 64
      // For example, a bodyLen of 16 needs exactly 39 + 16 + 64 = 119 bytes, so extra or missing
      // bytes are rejected.
      if (b.size != total) return null
      if (scope == 2 && bodyLen < 16) return null
      val o = 39
      return ServerPacket(
        type, scope, Bytes.readU16(b, 3), Bytes.slice(b, 5, 13), Bytes.slice(b, 13, 21),
        Bytes.readU32(b, 21), Bytes.slice(b, 25, 37), Bytes.slice(b, o, o + bodyLen), Bytes.slice(b, o + bodyLen, b.size),
      )
    }
  }
}
