package expo.modules.safelifenative.mesh

/**
 * A circle snapshot: circleId (16), asOf u32 (epoch s), count u8, then 32 bytes per member:
 * userId (16), flags u8 (1 location, 2 approximate, 4 paused, 8 SOS, 16 via mesh), latE6 i32,
 * lngE6 i32, accuracy u16 (m), recordedAt u32 (epoch s), battery u8 (255 unknown).
 */
class SnapshotBody(val circleId: ByteArray, val asOf: Long, val entries: List<Entry>) {
  class Entry(
    val userId: ByteArray,
    val hasLocation: Boolean,
    val approximate: Boolean,
    val paused: Boolean,
    val sosActive: Boolean,
    val viaMesh: Boolean,
    val latE6: Int,
    val lngE6: Int,
    val accuracyM: Int,
    val recordedAt: Long,
    val battery: Int,
  ) {
    fun encode(): ByteArray {
      val flags = listOf(hasLocation, approximate, paused, sosActive, viaMesh)
        .foldIndexed(0) { i, acc, on -> if (on) acc or (1 shl i) else acc }
      return Bytes.concat(
        userId, Bytes.u8(flags), Bytes.i32(latE6), Bytes.i32(lngE6), Bytes.u16(accuracyM),
        Bytes.u32(recordedAt), Bytes.u8(battery),
      )
    }
  }

  fun encode(): ByteArray =
    Bytes.concat(circleId, Bytes.u32(asOf), Bytes.u8(entries.size), *entries.map { it.encode() }.toTypedArray())

  companion object {
    private const val ENTRY = 32

    fun decode(b: ByteArray): SnapshotBody? {
      if (b.size < 21) return null
      val count = Bytes.readU8(b, 20)
      if (b.size != 21 + count * ENTRY) return null
      val entries = List(count) {
        val o = 21 + it * ENTRY
        val flags = Bytes.readU8(b, o + 16)
        Entry(
          Bytes.slice(b, o, o + 16), flags and 1 != 0, flags and 2 != 0, flags and 4 != 0,
          flags and 8 != 0, flags and 16 != 0, Bytes.readI32(b, o + 17), Bytes.readI32(b, o + 21),
          Bytes.readU16(b, o + 25), Bytes.readU32(b, o + 27), Bytes.readU8(b, o + 31),
        )
      }
      return SnapshotBody(Bytes.slice(b, 0, 16), Bytes.readU32(b, 16), entries)
    }
  }
}
