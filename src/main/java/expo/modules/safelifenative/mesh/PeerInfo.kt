package expo.modules.safelifenative.mesh

/** A peer seen by the mesh, tracked under a stable identity key and its current ephemeral id. */
class PeerInfo(
  val key: String,
  var ephemeralId: String,
) {
  var userId: String? = null
  var displayName: String? = null
  /**
   * Linked sets drop duplicates and keep first-insertion order.
   */
  val circleIds = linkedSetOf<String>(); val origins = linkedSetOf<String>()
  var rssi: Int? = null; var advFlags = 0; var lastSeenAt = 0L
  var lastSessionAt = 0L; var wantSince = 0L; var sos = false
  var location: Map<String, Any?>? = null; var locationAt = 0L
}
