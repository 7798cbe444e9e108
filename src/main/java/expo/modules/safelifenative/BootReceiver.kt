package expo.modules.safelifenative

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import expo.modules.safelifenative.mesh.MeshService

/** After BOOT_COMPLETED: the delayed health check, the places, the activity transitions and the mesh. */
class BootReceiver : BroadcastReceiver() {
  override fun onReceive(context: Context, intent: Intent) {
    WatchdogWorker.scheduleAfterBoot(context)
    GeofenceManager.reregister(context)
    ActivityTransitions.reregister(context)
    MeshService.onBoot(context)
  }
}
