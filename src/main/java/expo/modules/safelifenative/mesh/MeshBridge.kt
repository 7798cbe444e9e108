package expo.modules.safelifenative.mesh

/** Turns the maps JS hands over into the engine's inputs. */
object MeshBridge {
  private fun num(v: Any?): Double? = (v as? Number)?.toDouble()?.takeIf { it.isFinite() }

  /**
   * A fix from a JS fix or SOS event: lat, lng, accuracyM, speedMps, bearing, batteryPct, moving,
   * mock, charging, capturedAt (epoch seconds or ms) and circles ([{circleId, sharing}] with
   * sharing precise, approximate or paused). Null without a valid position.
   */
  fun fix(m: Map<String, Any?>): FixInput? {
    val lat = num(m["lat"])?.takeIf { it in -90.0..90.0 } ?: return null
    val lng = num(m["lng"])?.takeIf { it in -180.0..180.0 } ?: return null
    val circles = (m["circles"] as? List<*>).orEmpty().mapNotNull { c ->
      val o = c as? Map<*, *> ?: return@mapNotNull null
      val id = o["circleId"] as? String ?: return@mapNotNull null
      id to (o["sharing"] as? String ?: "precise")
    }
    return FixInput(
      lat = lat,
      lng = lng,
      accuracyM = num(m["accuracyM"])?.coerceAtLeast(0.0) ?: 0.0,
      speedMps = num(m["speedMps"])?.takeIf { it >= 0 },
      bearing = num(m["bearing"])?.takeIf { it >= 0 },
      batteryPct = num(m["batteryPct"])?.takeIf { it in 0.0..100.0 },
      moving = m["moving"] == true,
      mock = m["mock"] == true,
      charging = m["charging"] == true,
      // 0 when absent: the engine drops such a fix and stamps such an SOS with the current time.
      capturedMs = num(m["capturedAt"])?.toLong() ?: 0L,
      circles = circles,
    )
  }
}
