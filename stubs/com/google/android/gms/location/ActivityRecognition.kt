// Stand-in for Google Play services' activity recognition (see README): the client keeps what
// was requested per PendingIntent; PlayServicesDevice delivers the transitions the device reports.
package com.google.android.gms.location

import android.Manifest
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import com.google.android.gms.tasks.Task

object ActivityRecognition {
  fun getClient(context: Context) = ActivityRecognitionClient(context.applicationContext)
}

class ActivityRecognitionClient internal constructor(private val context: Context) {
  fun requestActivityTransitionUpdates(request: ActivityTransitionRequest, pending: PendingIntent): Task<Void?> {
    if (context.checkSelfPermission(Manifest.permission.ACTIVITY_RECOGNITION) != PackageManager.PERMISSION_GRANTED) {
      return Task.failure(SecurityException("ACTIVITY_RECOGNITION permission is required"))
    }
    PlayServicesDevice.state(context).activity[pending] = request
    return Task.success(null)
  }

  fun removeActivityTransitionUpdates(pending: PendingIntent): Task<Void?> {
    PlayServicesDevice.state(context).activity.remove(pending)
    return Task.success(null)
  }
}

object DetectedActivity {
  const val IN_VEHICLE = 0
  const val ON_BICYCLE = 1
  const val ON_FOOT = 2
  const val STILL = 3
}

class ActivityTransition private constructor(val activityType: Int, val transitionType: Int) {
  class Builder {
    private var type = -1
    private var transition = -1

    fun setActivityType(type: Int) = apply { this.type = type }

    fun setActivityTransition(transition: Int) = apply { this.transition = transition }

    /**
     * This build accepts an unset type or transition and keeps -1, while Play services' Builder
     * throws IllegalStateException for either.
     */
    fun build() = ActivityTransition(type, transition)
  }

  companion object {
    const val ACTIVITY_TRANSITION_ENTER = 0
    const val ACTIVITY_TRANSITION_EXIT = 1
  }
}

class ActivityTransitionRequest(val transitions: List<ActivityTransition>)

class ActivityTransitionEvent(val activityType: Int, val transitionType: Int)

class ActivityTransitionResult(val transitionEvents: List<ActivityTransitionEvent>) {
  companion object {
    private const val TYPES = "com.google.android.gms.location.EXTRA_ACTIVITY_TYPES"
    private const val TRANSITIONS = "com.google.android.gms.location.EXTRA_ACTIVITY_TRANSITIONS"

    fun hasResult(intent: Intent?): Boolean = intent?.hasExtra(TYPES) == true

    fun extractResult(intent: Intent): ActivityTransitionResult? {
      val types = intent.getIntArrayExtra(TYPES) ?: return null
      val transitions = intent.getIntArrayExtra(TRANSITIONS) ?: return null
      return ActivityTransitionResult(types.indices.map { ActivityTransitionEvent(types[it], transitions[it]) })
    }

    internal fun toIntent(events: List<ActivityTransitionEvent>): Intent = Intent()
      .putExtra(TYPES, events.map { it.activityType }.toIntArray())
      .putExtra(TRANSITIONS, events.map { it.transitionType }.toIntArray())
  }
}
