package expo.modules.safelifenative.mesh

/** One bounded carried/inbox packet: the routing fields plus the full packet bytes. */
class CarriedRow(
    val origin: String,
    val seq: Long,
    val scope: Int,
    val circleId: String?,
    val priority: Boolean,
    val shared: Boolean,
    val packet: ByteArray,
)
