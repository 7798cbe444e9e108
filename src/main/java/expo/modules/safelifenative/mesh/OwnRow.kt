package expo.modules.safelifenative.mesh

/**
 * An own outbox row; [packet] is the sealed, signed wire packet.
 */
class OwnRow(
    val seq: Long, val type: Int, val scope: Int,
    val circleId: String?, val capturedMs: Long,
    val priority: Boolean, val packet: ByteArray
)
