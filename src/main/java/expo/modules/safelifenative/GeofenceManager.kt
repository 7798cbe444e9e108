package expo.modules.safelifenative

import android.Manifest
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.content.ContextCompat
import com.google.android.gms.location.Geofence
import com.google.android.gms.location.GeofencingRequest
import com.google.android.gms.location.LocationServices
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Registers geofences (enter/exit) for a set of candidate places, up to [MAX], and re-registers
 * the persisted place set.
 */
object GeofenceManager {
  /**
   * Marks our request ids; toEvent strips it so events carry the caller's place id.
   */
  private const val PREFIX = "sl24:"
  /**
   * Smaller radii are raised, e.g. 40 m is registered as 100 m.
   */
  private const val MIN_RADIUS_M = 100.0 // smallest radius registered, in metres
  /**
   * Stays below Android's limit of 100 geofences per app.
   */
  const val MAX = 95 // maximum number of places registered

  /**
   * Request code 7001 with FLAG_UPDATE_CURRENT yields the same PendingIntent each call, so removal
   * by intent matches what was added.
   */
  private fun pending(context: Context): PendingIntent =
    PendingIntent.getBroadcast(
      context, 7001, Intent(context, GeofenceReceiver::class.java),
      (if (Build.VERSION.SDK_INT >= 31) PendingIntent.FLAG_MUTABLE else 0) or PendingIntent.FLAG_UPDATE_CURRENT)

  fun hasPermission(context: Context): Boolean {
    val fine = ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
    // Background location is a separate runtime permission only from API 29.
    val bg = Build.VERSION.SDK_INT < 29 ||
      ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_BACKGROUND_LOCATION) == PackageManager.PERMISSION_GRANTED
    return fine && bg
  }

  /** Take the first MAX candidate places, convert to geofences and register them.
   *  Reports the count registered. Our prior set is removed first so a shrunken candidate list
   *  evicts the correct subset. */
  fun register(
    context: Context,
    places: JSONArray,
    onDone: (Int) -> Unit,
    onError: (Exception) -> Unit,
  ) {
    val client = LocationServices.getGeofencingClient(context)
    val geofences = mutableListOf<Geofence>()
    // Places beyond MAX are ignored.
    val n = minOf(places.length(), MAX)
    for (i in 0 until n) {
      // A missing id, lat, lng or radiusM throws JSONException before anything is removed.
      val p = places.getJSONObject(i)
      geofences += Geofence.Builder()
        .setRequestId(PREFIX + p.getString("id"))
        .setCircularRegion(p.getDouble("lat"), p.getDouble("lng"), maxOf(p.getDouble("radiusM"), MIN_RADIUS_M).toFloat())
        .setExpirationDuration(Geofence.NEVER_EXPIRE)
        .setTransitionTypes(Geofence.GEOFENCE_TRANSITION_ENTER or Geofence.GEOFENCE_TRANSITION_EXIT)
        .build()
    }
    val pi = pending(context)
    // Remove our prior set (internal ids) first so a shrunken candidate list evicts the right subset.
    client.removeGeofences(pi).addOnCompleteListener {
      // An empty list still clears the prior set, then reports 0 without an add call.
      if (geofences.isEmpty()) return@addOnCompleteListener onDone(0)
      val request = GeofencingRequest.Builder()
        .setInitialTrigger(0) // no initial trigger on registration
        .addGeofences(geofences)
        .build()
      client.addGeofences(request, pi)
        .addOnSuccessListener { onDone(geofences.size) }
        .addOnFailureListener(onError)
    }
  }

  fun clear(context: Context, onDone: () -> Unit) {
    // Persisted set cleared first so reregister will not restore it.
    Prefs.setPlaces(context, JSONArray())
    LocationServices.getGeofencingClient(context).removeGeofences(pending(context))
      .addOnCompleteListener { onDone() }
  }

  /** Re-register from the persisted place set. No-op if none or the permission is missing. */
  fun reregister(context: Context) {
    val places = Prefs.places(context)
    if (places.length() == 0 || !hasPermission(context)) return
    // Covers permission revoked between the check and the call; results are discarded.
    try { register(context, places, {}, {}) } catch (_: SecurityException) {}
  }

  /** Build an event body from a geofence transition. */
  @Throws(JSONException::class)
  fun toEvent(requestId: String, transition: Int, at: Long): JSONObject =
    JSONObject()
      .put("placeId", requestId.removePrefix(PREFIX))
      .put("transition", if (transition == Geofence.GEOFENCE_TRANSITION_ENTER) "enter" else "exit")
      .put("at", at)
}
