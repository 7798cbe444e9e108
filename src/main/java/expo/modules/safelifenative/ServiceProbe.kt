package expo.modules.safelifenative

import android.app.ActivityManager
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import java.time.Instant
import org.json.JSONObject

/**
 * Does OUR LocationTaskService still hold its foreground notification?
 * ActivityManager.getRunningServices needs no permission for an app's own
 * services.
 */
object ServiceProbe {
  private const val LOCATION_SERVICE_CLASS =
    "expo.modules.location.services.LocationTaskService"

  fun locationServiceAlive(context: Context): Boolean {
    val am = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
    @Suppress("DEPRECATION")
    val running: List<ActivityManager.RunningServiceInfo> = am.getRunningServices(Integer.MAX_VALUE)
    // Only a foreground instance counts. A running instance without its notification is reported
    // as not alive.
    return running.any { info ->
      info.service.className == LOCATION_SERVICE_CLASS && info.foreground
    }
  }

  /**
   * Time of the last fix the JS side recorded in RKStorage
   * ("sl24.trackingHealth"), or null when absent or unreadable.
   */
  fun lastFixAt(context: Context): Long? {
    val json = readStorage(context, "sl24.trackingHealth") ?: return null
    return try {
      parseIso(JSONObject(json).optString("lastFixAt", ""))
    } catch (e: Exception) {
      null
    }
  }

  /** Expected fix interval for the current tracking profile (300 s by default). */
  fun cadenceSeconds(context: Context): Long {
    val json = readStorage(context, "sl24.tracking") ?: return 300L
    return try {
      // A missing or unknown profile falls back to 300 s.
      PROFILE_INTERVAL_S[JSONObject(json).optString("profile", "")] ?: 300L
    } catch (e: Exception) {
      300L
    }
  }

  // Sampling interval per movement profile, in seconds.
  private val PROFILE_INTERVAL_S = mapOf(
    "live_view" to 10L,
    "drive" to 8L,
    "moving_bg" to 90L,
    "stationary_bg" to 300L,
    "battery_save" to 900L,
    "paused" to 600L,
    "degraded" to 900L,
  )

  /**
   * Tri-state: null when there is no RKStorage database, otherwise whether
   * the stored tracking intent is "1" (an unreadable value counts as false).
   */
  fun intentFromStorage(context: Context): Boolean? {
    if (!context.getDatabasePath("RKStorage").exists()) return null
    // A missing row or any value other than "1" counts as false, not null.
    return readStorage(context, "sl24.trackingIntent") == "1"
  }

  // ── Internals ────────────────────────────────────────────────────────────

  // Reads one AsyncStorage key from the RKStorage database (read-only);
  // null when the database, the row or the read is unavailable.
  private fun readStorage(context: Context, key: String): String? {
    val db = context.getDatabasePath("RKStorage")
    if (!db.exists()) return null
    return try {
      // Opens and closes the database on every read. Any failure, such as a missing table, yields
      // null.
      SQLiteDatabase.openDatabase(db.path, null, SQLiteDatabase.OPEN_READONLY).use { sql ->
        sql.rawQuery(
          "SELECT value FROM catalystLocalStorage WHERE key = ?",
          arrayOf(key),
        ).use { c -> if (c.moveToFirst()) c.getString(0) else null }
      }
    } catch (e: Exception) {
      null
    }
  }

  private fun parseIso(raw: String?): Long? {
    if (raw.isNullOrEmpty()) return null
    return try {
      // Instant.parse needs an ISO-8601 instant with an offset, e.g. "...Z". Anything else yields
      // null.
      Instant.parse(raw).toEpochMilli()
    } catch (e: Exception) {
      null
    }
  }
}
