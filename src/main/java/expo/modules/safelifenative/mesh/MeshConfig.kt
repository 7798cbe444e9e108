package expo.modules.safelifenative.mesh

import org.json.JSONObject

/**
 * The mesh settings JS hands to meshConfigure. bridgeMode says whose packets this device uploads
 * when online: "off" (none), "circles" (its circles') or "open" (anyone's).
 */
class MeshConfig(
  val enabled: Boolean,
  val useNearby: Boolean,
  val bridgeMode: String,
  val wifiOnly: Boolean,
  val dailyCapBytes: Long,
  val batteryFloorPct: Int,
  val apiBase: String,
) {
  fun toJson(): JSONObject = JSONObject()
    .put("enabled", enabled)
    .put("useNearby", useNearby)
    .put("bridgeMode", bridgeMode)
    .put("wifiOnly", wifiOnly)
    .put("dailyCapBytes", dailyCapBytes)
    .put("batteryFloorPct", batteryFloorPct)
    .put("apiBase", apiBase)

  companion object {
    private val MODES = setOf("off", "circles", "open")

    val OFF = MeshConfig(false, false, "off", false, 0L, 100, "")

    /** Missing fields take their defaults; an unknown bridgeMode reads as "off". */
    fun fromJson(o: JSONObject): MeshConfig = MeshConfig(
      enabled = o.optBoolean("enabled", false),
      useNearby = o.optBoolean("useNearby", true),
      bridgeMode = o.optString("bridgeMode", "circles").takeIf { it in MODES } ?: "off",
      wifiOnly = o.optBoolean("wifiOnly", false),
      dailyCapBytes = o.optLong("dailyCapBytes", 5_000_000L),
      batteryFloorPct = o.optInt("batteryFloorPct", 20),
      apiBase = o.optString("apiBase", ""),
    )
  }
}
