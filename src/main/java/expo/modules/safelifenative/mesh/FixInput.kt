package expo.modules.safelifenative.mesh

/** A location fix as captured. */
class FixInput(
    val lat: Double,
    val lng: Double,
    val accuracyM: Double,
    val speedMps: Double?,
    val bearing: Double?,
    val batteryPct: Double?,
    val moving: Boolean,
    val mock: Boolean,
    val charging: Boolean,
    val capturedMs: Long,
    val circles: List<Pair<String, String>>,
)
