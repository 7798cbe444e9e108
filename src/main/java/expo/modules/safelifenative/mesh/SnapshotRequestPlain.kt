package expo.modules.safelifenative.mesh

/** Snapshot request body, 20 bytes: the circle's 16-byte id, then asOf u32 (epoch s) of the copy held. */
class SnapshotRequestPlain(val circleId: ByteArray, val asOf: Long) {
  fun encode(): ByteArray = Bytes.concat(circleId, Bytes.u32(asOf))

  companion object {
    fun decode(b: ByteArray): SnapshotRequestPlain? =
      if (b.size != 20) null else SnapshotRequestPlain(Bytes.slice(b, 0, 16), Bytes.readU32(b, 16))
  }
}
