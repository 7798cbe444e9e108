package expo.modules.safelifenative.mesh

/** Mesh-identity material the node needs. */
class MeshCredentials(
    val deviceId: ByteArray,
    val uplinkKey: ByteArray,
    val uplinkEpoch: Int,
    val serverKeys: List<ByteArray>,
    val relayToken: String?,
    val relayTokenExpiresAt: Long?,   // ms, compared against nowMs
) {
    /** Hex device id. */
    val deviceHex: String = Bytes.hex(deviceId)

    /**
     * True when the token is present and not within a minute of expiry.
     */
    fun relayTokenValid(nowMs: Long): Boolean {
        val t = relayToken ?: return false
        // An empty token counts as invalid even when its expiry is far off.
        if (t.isEmpty()) return false
        // Example: with nowMs 1_000_000, an expiry of 1_060_000 counts as expired and 1_060_001
        // counts as valid.
        val exp = relayTokenExpiresAt
        // Valid when no expiry is known or it is more than a minute away.
        return exp == null || exp > nowMs + 60_000
    }
}
