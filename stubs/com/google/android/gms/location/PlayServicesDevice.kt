// Stand-in for the Google Play services app on the device (see README): keeps what each client
// requested per PendingIntent and delivers to those PendingIntents what the device reports: its
// location (geofence enter and exit from the registered circles) and its activity transitions.
package com.google.android.gms.location

import android.app.PendingIntent
import android.content.Context
import android.location.Location
import java.util.WeakHashMap

object PlayServicesDevice {
  internal class State {
    val activity = LinkedHashMap<PendingIntent, ActivityTransitionRequest>()
    val geofences = LinkedHashMap<PendingIntent, List<Geofence>>()
    val inside = HashSet<String>()
    var location: Pair<Double, Double>? = null
  }

  private val states = WeakHashMap<Context, State>()

  @Synchronized
  internal fun state(context: Context): State = states.getOrPut(context.applicationContext) { State() }

  @Synchronized
  internal fun add(context: Context, pending: PendingIntent, fences: List<Geofence>) {
    val s = state(context)
    s.geofences[pending] = fences
    // No initial trigger: a fence the device is already in counts as entered without an event.
    s.location?.let { (lat, lng) -> fences.filter { contains(it, lat, lng) }.forEach { f -> s.inside.add(f.requestId) } }
  }

  private fun contains(f: Geofence, lat: Double, lng: Double): Boolean {
    val d = FloatArray(1)
    Location.distanceBetween(lat, lng, f.latitude, f.longitude, d)
    return d[0] <= f.radius
  }

  /** The device moved: each registered fence it entered or left is delivered to its PendingIntent. */
  fun moveTo(context: Context, lat: Double, lng: Double) {
    val deliveries = synchronized(this) {
      val s = state(context)
      s.location = lat to lng
      s.geofences.flatMap { (pending, fences) ->
        val entered = fences.filter { it.requestId !in s.inside && contains(it, lat, lng) }
        val exited = fences.filter { it.requestId in s.inside && !contains(it, lat, lng) }
        entered.forEach { s.inside.add(it.requestId) }
        exited.forEach { s.inside.remove(it.requestId) }
        listOf(Geofence.GEOFENCE_TRANSITION_ENTER to entered, Geofence.GEOFENCE_TRANSITION_EXIT to exited)
          .map { (t, list) -> Triple(pending, t, list.filter { f -> f.transitionTypes and t != 0 }) }
          .filter { it.third.isNotEmpty() }
      }
    }
    for ((pending, transition, fences) in deliveries) pending.send(context, 0, GeofencingEvent.toIntent(transition, fences))
  }

  /** The device detected an activity transition: delivered where one was requested. */
  fun reportActivity(context: Context, activityType: Int, transitionType: Int) {
    val targets = synchronized(this) {
      state(context).activity.filter { (_, r) -> r.transitions.any { it.activityType == activityType && it.transitionType == transitionType } }.keys.toList()
    }
    val event = ActivityTransitionEvent(activityType, transitionType)
    for (pending in targets) pending.send(context, 0, ActivityTransitionResult.toIntent(listOf(event)))
  }
}
