/*
 * Turns activity-recognition broadcasts into module events: each transition in the result gets a
 * type name and an enter or exit label, and is sent as an onActivityTransition event.
 */
package expo.modules.safelifenative

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.google.android.gms.location.ActivityTransition
import com.google.android.gms.location.ActivityTransitionResult

/** Receives ActivityTransition results. Emits each transition in-app and stamps the latest
 *  entered activity. */
class ActivityTransitionReceiver : BroadcastReceiver() {
  override fun onReceive(context: Context, intent: Intent) {
    if (!ActivityTransitionResult.hasResult(intent)) return
    val result = ActivityTransitionResult.extractResult(intent) ?: return
    // Read once, so every event in one broadcast carries the same timestamp.
    val at = System.currentTimeMillis()
    for (event in result.transitionEvents) {
      val type = ActivityTransitions.typeName(event.activityType)
      val transition = if (event.transitionType == ActivityTransition.ACTIVITY_TRANSITION_ENTER) "enter" else "exit"
      // Only enter events update the persisted latest activity; exits are emitted but never
      // stored.
      if (transition == "enter") Prefs.setLatestActivity(context, type, transition, at)
      SafelifeNativeModule.emit("onActivityTransition", mapOf("type" to type, "transition" to transition, "at" to at))
    }
  }
}
