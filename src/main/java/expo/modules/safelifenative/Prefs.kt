/*
 * Keeps the native tracking state in a private SharedPreferences file: the tracking intent and
 * locale, a health verdict with its clocks, saved places, the latest activity transition and a
 * geofence event log stored as JSON strings. Every accessor goes through sp(), and every write
 * uses apply(), so writes persist asynchronously. effectiveIntent checks the mirror against the JS
 * storage value read through ServiceProbe and rewrites the mirror when they differ.
 * setIntent(false) also clears the intent and health clocks.
 */
package expo.modules.safelifenative

import android.content.Context
import android.content.SharedPreferences
import java.util.Locale
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/** Durable native mirror of the tracking intent. */
object Prefs {
  private const val NAME = "sl24_native"

  fun sp(context: Context): SharedPreferences =
    context.applicationContext.getSharedPreferences(NAME, Context.MODE_PRIVATE)

  /**
   * Raw mirror (no reconciliation — used BY the reconciliation).
   * Callers that DECIDE something should use effectiveIntent() instead.
   */
  fun intent(context: Context): Boolean = sp(context).getBoolean("intent", false)

  /**
   * The intent the native side decides on. The JS-side value stored in
   * RKStorage wins on disagreement and the mirror is updated to match, so
   * later intent() readers converge. Without an RKStorage database the
   * mirror is used as-is.
   */
  fun effectiveIntent(context: Context): Boolean {
    val mirror = intent(context)
    val stored = ServiceProbe.intentFromStorage(context) ?: return mirror
    // Passing null leaves the stored locale as it is; because the values differ, this is a real
    // flip, so setIntent either starts intentSince or clears it.
    if (stored != mirror) setIntent(context, stored, null)
    return stored
  }

  fun setIntent(context: Context, value: Boolean, locale: String?) {
    val editor = sp(context).edit().putBoolean("intent", value)
    if (locale != null) editor.putString("locale", locale)
    // The check reads the committed prefs, not the pending editor, so repeated setIntent(true)
    // calls keep the first start time.
    if (value && !sp(context).contains("intentSince")) {
      editor.putLong("intentSince", System.currentTimeMillis())
    }
    if (!value) {
      // healthCheckedAt and lastNoticeAt are left in place; after removal healthState reads as the
      // "ok" default and healthSince as 0.
      editor.remove("intentSince").remove("healthState").remove("healthSince")
    }
    editor.apply()
  }

  fun locale(context: Context): String = sp(context).getString("locale", null)
    ?: Locale.getDefault().language

  // ── Health ──────────────────────────────────────────────────────────────

  fun healthState(context: Context): String =
    sp(context).getString("healthState", "ok") ?: "ok"

  fun healthSince(context: Context): Long = sp(context).getLong("healthSince", 0L)

  fun setHealth(context: Context, state: String) {
    // This reads the committed value before the edit, so the comparison below is against the last
    // applied state.
    val previous = healthState(context)
    val editor = sp(context).edit()
      .putString("healthState", state)
      .putLong("healthCheckedAt", System.currentTimeMillis())
    if (previous != state) {
      // The episode clock restarts on every state change.
      editor.putLong("healthSince", System.currentTimeMillis())
    }
    editor.apply()
  }

  /** The watchdog's own verdict and notice clock. */
  fun healthMap(context: Context): Map<String, Any?> {
    val since = healthSince(context)
    val checkedAt = sp(context).getLong("healthCheckedAt", 0L)
    val lastNoticeAt = sp(context).getLong("lastNoticeAt", 0L)
    // A timestamp of 0 means it was never written, so it is reported as null rather than as the
    // epoch.
    return mapOf(
      "state" to healthState(context),
      "since" to since.takeIf { it > 0 },
      "checkedAt" to checkedAt.takeIf { it > 0 },
      "lastNoticeAt" to lastNoticeAt.takeIf { it > 0 },
      "intent" to intent(context),
    )
  }

  /**
   * If the stored string is not a valid JSON array, the JSONArray constructor throws
   * JSONException.
   */
  fun places(context: Context): JSONArray =
    JSONArray(sp(context).getString("places", "[]"))

  fun setPlaces(context: Context, places: JSONArray) {
    sp(context).edit().putString("places", places.toString()).apply()
  }

  fun activityEnabled(context: Context): Boolean = sp(context).getBoolean("activityEnabled", false)

  fun setActivityEnabled(context: Context, value: Boolean) =
    sp(context).edit().putBoolean("activityEnabled", value).apply()

  fun setLatestActivity(context: Context, type: String, transition: String, at: Long) =
    sp(context).edit()
      .putString("activityType", type)
      .putString("activityTransition", transition)
      .putLong("activityAt", at)
      .apply()

  fun latestActivity(context: Context): Map<String, Any?>? {
    val at = sp(context).getLong("activityAt", 0L)
    // An activityAt of 0 counts as no activity recorded, so a call to setLatestActivity with at =
    // 0 reads back as null.
    if (at == 0L) return null
    return mapOf(
      "type" to sp(context).getString("activityType", "unknown"),
      "transition" to sp(context).getString("activityTransition", "enter"),
      "at" to at,
    )
  }

  /** Bounded ring buffer: keeps the last 50 events. */
  @Throws(JSONException::class)
  fun appendGeofenceEvent(context: Context, event: JSONObject) {
    // A corrupt stored string throws JSONException, which the @Throws annotation passes on to the
    // caller.
    val arr = JSONArray(sp(context).getString("geofenceEvents", "[]"))
    val out = JSONArray()
    // This copies at most the last 49 stored events before appending the new one, so the log holds
    // at most 50. For example, with 60 stored the copy starts at index 11, copies 49 events and
    // ends at 50 with the new one; with 10 stored it starts at 0.
    val start = maxOf(0, arr.length() - 49)
    for (i in start until arr.length()) out.put(arr.get(i))
    out.put(event)
    sp(context).edit().putString("geofenceEvents", out.toString()).apply()
  }

  @Throws(JSONException::class)
  fun geofenceEvents(context: Context): JSONArray =
    JSONArray(sp(context).getString("geofenceEvents", "[]"))

  fun clearGeofenceEvents(context: Context) =
    sp(context).edit().remove("geofenceEvents").apply()
}
