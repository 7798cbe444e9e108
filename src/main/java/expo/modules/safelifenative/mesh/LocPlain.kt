package expo.modules.safelifenative.mesh

import kotlin.math.roundToInt
import kotlin.math.roundToLong

/**
 * Location body, 14 bytes: latE6 i32, lngE6 i32, accuracy u16 (m), speed u8 (0.5 m/s),
 * bearing u8 (2°), battery u8 (%), flags u8 (1 moving, 2 charging, 4 mock, 8 approximate).
 * 255 marks an unknown speed, bearing or battery.
 */
class LocPlain(
  val latE6: Int,
  val lngE6: Int,
  val accuracyM: Int,
  val speed: Int,
  val bearing: Int,
  val battery: Int,
  val flags: Int,
) {
  val approximate: Boolean get() = flags and 8 != 0

  fun encode(): ByteArray = Bytes.concat(
    Bytes.i32(latE6), Bytes.i32(lngE6), Bytes.u16(accuracyM),
    Bytes.u8(speed), Bytes.u8(bearing), Bytes.u8(battery), Bytes.u8(flags),
  )

  /** About 1 km: coordinates rounded to 0.01°, accuracy at least 1 km, no speed or bearing. */
  fun coarsened(): LocPlain = LocPlain(
    Math.round(latE6 / 10_000.0).toInt() * 10_000, Math.round(lngE6 / 10_000.0).toInt() * 10_000,
    maxOf(accuracyM, COARSE_M), UNKNOWN, UNKNOWN, battery, flags or 8,
  )

  companion object {
    const val SIZE = 14
    const val UNKNOWN = 255
    private const val COARSE_M = 1000

    fun fromFix(
      lat: Double, lng: Double, accuracyM: Double, speedMps: Double?, bearing: Double?,
      batteryPct: Double?, moving: Boolean, charging: Boolean, mock: Boolean,
    ): LocPlain = LocPlain(
      (lat * 1e6).roundToLong().toInt(),
      (lng * 1e6).roundToLong().toInt(),
      accuracyM.roundToInt().coerceIn(0, 0xFFFF),
      speedMps?.let { (it * 2).roundToInt().coerceIn(0, 254) } ?: UNKNOWN,
      bearing?.let { (Math.floorMod(it.roundToInt(), 360) / 2) } ?: UNKNOWN,
      batteryPct?.let { it.roundToInt().coerceIn(0, 100) } ?: UNKNOWN,
      (if (moving) 1 else 0) or (if (charging) 2 else 0) or (if (mock) 4 else 0),
    )

    fun decode(b: ByteArray): LocPlain? {
      if (b.size != SIZE) return null
      return LocPlain(
        Bytes.readI32(b, 0), Bytes.readI32(b, 4), Bytes.readU16(b, 8),
        Bytes.readU8(b, 10), Bytes.readU8(b, 11), Bytes.readU8(b, 12), Bytes.readU8(b, 13),
      )
    }
  }
}
