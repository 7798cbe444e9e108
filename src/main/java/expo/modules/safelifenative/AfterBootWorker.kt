package expo.modules.safelifenative

import android.content.Context
import androidx.work.Worker
import androidx.work.WorkerParameters

/**
 * If the effective Tracking Intent is on, checks whether the location service is running:
 *   - running      -> set health=ok and clear the "stopped" notification
 *   - NOT running  -> set health=stopped_after_restart and post the "stopped after restart" notification
 */
class AfterBootWorker(context: Context, params: WorkerParameters) :
  Worker(context, params) {

  override fun doWork(): Result {
    val ctx = applicationContext
    // Nothing to reconcile if the Tracking Intent is off.
    if (!Prefs.effectiveIntent(ctx)) return Result.success()

    // Health depends only on this probe. Both branches return success, so WorkManager never
    // retries.
    val alive = ServiceProbe.locationServiceAlive(ctx)
    if (alive) {
      Prefs.setHealth(ctx, "ok")
      Notifier.clearStopped(ctx)
    } else {
      Prefs.setHealth(ctx, "stopped_after_restart")
      Notifier.postStopped(ctx, true)
    }
    return Result.success()
  }
}
