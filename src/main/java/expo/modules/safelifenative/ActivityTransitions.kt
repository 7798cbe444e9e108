/*
 * Registers and removes activity-transition updates with Google Play services, which are delivered
 * as broadcasts to ActivityTransitionReceiver. start and stop both build the same PendingIntent,
 * so stop removes exactly what start registered. The enabled flag in Prefs is set only after a
 * successful start and cleared by stop, which lets reregister restore that choice later.
 */
package expo.modules.safelifenative

import android.Manifest
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.content.ContextCompat
import com.google.android.gms.location.ActivityRecognition
import com.google.android.gms.location.ActivityTransition
import com.google.android.gms.location.ActivityTransitionRequest
import com.google.android.gms.location.DetectedActivity

/** Activity-transition (in-vehicle/on-foot/still) updates via ActivityRecognition. Requires the
 *  ACTIVITY_RECOGNITION runtime permission on API 29+. */
object ActivityTransitions {

  /**
   * The request code and target are the same on every call, so the existing PendingIntent is
   * reused. API 31+ needs an explicit mutability flag, and a mutable intent lets the result extras
   * be filled in.
   */
  private fun pending(context: Context): PendingIntent =
    PendingIntent.getBroadcast(
      context, 7002, Intent(context, ActivityTransitionReceiver::class.java),
      (if (Build.VERSION.SDK_INT >= 31) PendingIntent.FLAG_MUTABLE else 0) or PendingIntent.FLAG_UPDATE_CURRENT)

  fun hasPermission(context: Context): Boolean =
    Build.VERSION.SDK_INT < 29 || ContextCompat.checkSelfPermission(context, Manifest.permission.ACTIVITY_RECOGNITION) == PackageManager.PERMISSION_GRANTED

  fun typeName(type: Int): String = when (type) {
    // Cycling is reported as in_vehicle; any other type, such as walking, becomes unknown.
    DetectedActivity.IN_VEHICLE, DetectedActivity.ON_BICYCLE -> "in_vehicle"
    DetectedActivity.ON_FOOT -> "on_foot"
    DetectedActivity.STILL -> "still"
    else -> "unknown"
  }

  /** Register activity-transition updates. Calls onDone(true) on success, onDone(false) if the
   *  permission is missing or registration fails. */
  fun start(context: Context, onDone: (Boolean) -> Unit) {
    if (!hasPermission(context)) return onDone(false)
    val transitions = mutableListOf<ActivityTransition>()
    // Four types times enter and exit gives eight transitions in one request.
    for (t in listOf(DetectedActivity.IN_VEHICLE, DetectedActivity.ON_BICYCLE, DetectedActivity.ON_FOOT, DetectedActivity.STILL)) {
      for (tt in listOf(ActivityTransition.ACTIVITY_TRANSITION_ENTER, ActivityTransition.ACTIVITY_TRANSITION_EXIT)) {
        transitions += ActivityTransition.Builder().setActivityType(t).setActivityTransition(tt).build()
      }
    }
    try {
      ActivityRecognition.getClient(context)
        .requestActivityTransitionUpdates(ActivityTransitionRequest(transitions), pending(context))
        .addOnSuccessListener { Prefs.setActivityEnabled(context, true); onDone(true) }
        .addOnFailureListener { onDone(false) }
    } catch (e: SecurityException) {
      // A missing permission can surface here as a thrown exception rather than as a failed task.
      onDone(false)
    }
  }

  fun stop(context: Context, onDone: () -> Unit) {
    // Cleared before removal is attempted, so reregister stays off even if removal fails.
    Prefs.setActivityEnabled(context, false)
    try {
      ActivityRecognition.getClient(context).removeActivityTransitionUpdates(pending(context))
        .addOnCompleteListener { onDone() }
    } catch (e: SecurityException) {
      onDone()
    }
  }

  /** Re-register from persisted state (only if the user had it enabled). */
  fun reregister(context: Context) {
    if (Prefs.activityEnabled(context)) start(context) {}
  }
}
