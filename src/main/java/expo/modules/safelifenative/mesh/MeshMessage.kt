package expo.modules.safelifenative.mesh

/** One session message: kind u8 (1 hello, 2 device packet, 3 server packet, 4 end), then the body. */
class MeshMessage(val kind: Int, val body: ByteArray) {
  fun encode(): ByteArray = Bytes.concat(Bytes.u8(kind), body)

  companion object {
    fun hello(h: Hello) = MeshMessage(1, h.encode())

    fun device(packet: ByteArray) = MeshMessage(2, packet)

    fun server(packet: ByteArray) = MeshMessage(3, packet)

    fun end() = MeshMessage(4, ByteArray(0))

    fun decode(b: ByteArray): MeshMessage? {
      if (b.isEmpty()) return null
      val kind = Bytes.readU8(b, 0)
      if (kind !in 1..4) return null
      return MeshMessage(kind, Bytes.slice(b, 1, b.size))
    }
  }
}
