package expo.modules.safelifenative.mesh

/** SOS body, 19 bytes: the location, startedAt u32 (epoch s), code u8 (0 manual, 1 crash). */
class SosPlain(val loc: LocPlain, val startedAt: Long, val code: Int) {
  fun encode(): ByteArray = Bytes.concat(loc.encode(), Bytes.u32(startedAt), Bytes.u8(code))

  companion object {
    const val SIZE = LocPlain.SIZE + 5

    fun decode(b: ByteArray): SosPlain? {
      if (b.size != SIZE) return null
      val loc = LocPlain.decode(Bytes.slice(b, 0, LocPlain.SIZE)) ?: return null
      return SosPlain(loc, Bytes.readU32(b, LocPlain.SIZE), Bytes.readU8(b, LocPlain.SIZE + 4))
    }
  }
}
