/*
 * Holds one circle's key epochs and members, derives circle tags from epoch keys for a time, and
 * matches received tags against them.
 */
package expo.modules.safelifenative.mesh

class DirCircle(val circleId: String, val epochs: List<DirEpoch>, val members: List<DirMember>) {
  val idHex: String = circleId.replace("-", "").lowercase()
  val latest: DirEpoch? = epochs.maxByOrNull { it.epoch }

  fun epoch(e: Int): DirEpoch? = epochs.firstOrNull { it.epoch == e }
  fun tag(t: Long): ByteArray? = latest?.key?.let { Tags.circleTag(it, t) }

  /**
   * Tries every epoch at t and one bucket either side, so one bucket of clock skew still matches.
   */
  fun matchesTag(tag: ByteArray, t: Long): Boolean =
    epochs.any { e -> listOf(t - Mesh.BUCKET_S, t, t + Mesh.BUCKET_S).any { Bytes.equal(Tags.circleTag(e.key, it), tag) } }

  fun member(deviceHex: String): DirMember? =
    members.firstOrNull { m -> m.devices.any { it.idHex == deviceHex } }
}
