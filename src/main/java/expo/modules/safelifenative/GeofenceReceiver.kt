package expo.modules.safelifenative

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.google.android.gms.location.GeofencingEvent

/** Receives geofence transitions: stores each one and emits it in-app. */
class GeofenceReceiver : BroadcastReceiver() {
  override fun onReceive(context: Context, intent: Intent) {
    val event = GeofencingEvent.fromIntent(intent) ?: return
    if (event.hasError()) return
    val at = System.currentTimeMillis()
    for (geofence in event.triggeringGeofences.orEmpty()) {
      val body = GeofenceManager.toEvent(geofence.requestId, event.geofenceTransition, at)
      Prefs.appendGeofenceEvent(context, body)
      SafelifeNativeModule.emit(
        "onGeofenceTransition",
        mapOf("placeId" to body.getString("placeId"), "transition" to body.getString("transition"), "at" to at),
      )
    }
  }
}
