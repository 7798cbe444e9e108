// Stand-in for Google Play services' geofencing (see README): the client keeps the geofences
// registered per PendingIntent; PlayServicesDevice works out enter and exit as the device moves.
package com.google.android.gms.location

import android.Manifest
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import com.google.android.gms.tasks.Task

object LocationServices {
  fun getGeofencingClient(context: Context) = GeofencingClient(context.applicationContext)
}

class GeofencingClient internal constructor(private val context: Context) {
  fun addGeofences(request: GeofencingRequest, pending: PendingIntent): Task<Void?> {
    val needed = listOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_BACKGROUND_LOCATION)
    if (needed.any { context.checkSelfPermission(it) != PackageManager.PERMISSION_GRANTED }) {
      return Task.failure(SecurityException("GEOFENCE_INSUFFICIENT_LOCATION_PERMISSION"))
    }
    // The request's initialTrigger is dropped here, so unlike Play services no enter event fires
    // at registration for a fence already around the device.
    PlayServicesDevice.add(context, pending, request.geofences)
    return Task.success(null)
  }

  fun removeGeofences(pending: PendingIntent): Task<Void?> {
    PlayServicesDevice.state(context).geofences.remove(pending)
    return Task.success(null)
  }
}

class Geofence private constructor(
  val requestId: String,
  val latitude: Double,
  val longitude: Double,
  val radius: Float,
  val transitionTypes: Int,
) {
  class Builder {
    private var id = ""
    private var lat = 0.0
    private var lng = 0.0
    private var radius = 0f
    private var types = 0

    fun setRequestId(id: String) = apply { this.id = id }

    fun setCircularRegion(lat: Double, lng: Double, radius: Float) = apply { this.lat = lat; this.lng = lng; this.radius = radius }

    /**
     * The duration is ignored here, so fences never expire, unlike Play services.
     */
    fun setExpirationDuration(@Suppress("UNUSED_PARAMETER") ms: Long) = this

    fun setTransitionTypes(types: Int) = apply { this.types = types }

    fun build() = Geofence(id, lat, lng, radius, types)
  }

  companion object {
    const val GEOFENCE_TRANSITION_ENTER = 1
    const val GEOFENCE_TRANSITION_EXIT = 2
    const val NEVER_EXPIRE = -1L
  }
}

class GeofencingRequest private constructor(val geofences: List<Geofence>, val initialTrigger: Int) {
  class Builder {
    private val geofences = ArrayList<Geofence>()
    private var initialTrigger = 0

    fun setInitialTrigger(trigger: Int) = apply { initialTrigger = trigger }

    fun addGeofences(list: List<Geofence>) = apply { geofences.addAll(list) }

    fun build() = GeofencingRequest(geofences.toList(), initialTrigger)
  }
}

class GeofencingEvent private constructor(val geofenceTransition: Int, val triggeringGeofences: List<Geofence>?) {
  /**
   * Never an error here, unlike Play services, which can deliver an error event.
   */
  fun hasError(): Boolean = false

  companion object {
    private const val TRANSITION = "com.google.android.gms.location.EXTRA_GEOFENCE_TRANSITION"
    private const val IDS = "com.google.android.gms.location.EXTRA_GEOFENCE_IDS"

    fun fromIntent(intent: Intent): GeofencingEvent? {
      val ids = intent.getStringArrayExtra(IDS) ?: return null
      val fences = ids.map { Geofence.Builder().setRequestId(it).build() }
      return GeofencingEvent(intent.getIntExtra(TRANSITION, -1), fences)
    }

    internal fun toIntent(transition: Int, fences: List<Geofence>): Intent = Intent()
      .putExtra(TRANSITION, transition)
      .putExtra(IDS, fences.map { it.requestId }.toTypedArray())
  }
}
