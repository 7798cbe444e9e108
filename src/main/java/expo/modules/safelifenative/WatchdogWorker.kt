package expo.modules.safelifenative

import android.content.Context
import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.ExistingWorkPolicy
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.Worker
import androidx.work.WorkerParameters
import expo.modules.safelifenative.mesh.MeshWatchdog
import java.util.concurrent.TimeUnit

/**
 * WorkManager backstop: periodically checks that location tracking is still
 * alive and delivering fixes, records the health state and notifies when it
 * is not.
 *
 * Health states:
 *  - ok: tracking off, or service alive AND a fix ≤ max(3·cadence, 900 s) old
 *  - stale: the service is alive but no recent fix
 *  - stopped: the service is not running
 */
class WatchdogWorker(context: Context, params: WorkerParameters) :
  Worker(context, params) {

  override fun doWork(): Result {
    // The mesh check runs on every pass, whether or not tracking is enabled.
    MeshWatchdog.check(applicationContext)
    check(applicationContext, wake = true)
    return Result.success()
  }

  companion object {
    private const val PERIODIC = "sl24-watchdog"
    private const val AFTER_BOOT = "sl24-after-boot"
    // Lower bound for the allowed silence, in seconds.
    private const val MIN_THRESHOLD_S = 900L

    /**
     * @param wake whether to start the headless wake task when tracking
     * looks dead or silent.
     */
    fun check(context: Context, wake: Boolean) {
      // With tracking off, the state is always ok and any stopped notice is cleared.
      if (!Prefs.effectiveIntent(context)) {
        Prefs.setHealth(context, "ok")
        Notifier.clearStopped(context)
        return
      }

      val now = System.currentTimeMillis()
      val alive = ServiceProbe.locationServiceAlive(context)
      // A missing intentSince defaults to now, so its absence alone never makes the service look
      // silent.
      val intentSince = Prefs.sp(context).getLong("intentSince", now)
      val lastFixAt = ServiceProbe.lastFixAt(context)
      // Without a known fix, the silence counts from intentSince.
      val reference = lastFixAt ?: intentSince
      // Three cadences, floored at 900 s, in ms. For example, drive at 8 s gives 24 s, floored to
      // 900000 ms. battery_save at 900 s gives 2700000 ms.
      val threshold = maxOf(ServiceProbe.cadenceSeconds(context) * 3, MIN_THRESHOLD_S) * 1000
      val silent = now - reference > threshold

      if (alive && !silent) {
        Prefs.setHealth(context, "ok")
        Notifier.clearStopped(context)
        return
      }

      // The wake start's result is ignored, and the failing state is recorded either way.
      if (wake) WakeTaskService.start(context, "watchdog")
      // An alive but silent service is 'stale', a dead one 'stopped'.
      Prefs.setHealth(context, if (alive) "stale" else "stopped")
      Notifier.postStopped(context, false)
    }

    fun schedule(context: Context) {
      // 15 min period (WorkManager's minimum) with a 5 min flex window.
      val request = PeriodicWorkRequestBuilder<WatchdogWorker>(
        15, TimeUnit.MINUTES,
        5, TimeUnit.MINUTES,
      )
        .setConstraints(Constraints.NONE)
        .build()
      // UPDATE keeps an already enqueued periodic run in place instead of cancelling and
      // re-enqueuing it.
      WorkManager.getInstance(context).enqueueUniquePeriodicWork(
        PERIODIC, ExistingPeriodicWorkPolicy.UPDATE, request,
      )
    }

    fun cancel(context: Context) {
      // Also drops a pending after-boot run, so nothing reschedules checks after cancel.
      WorkManager.getInstance(context).cancelUniqueWork(PERIODIC)
      WorkManager.getInstance(context).cancelUniqueWork(AFTER_BOOT)
    }

    /** Runs AfterBootWorker once, 3 minutes from now, replacing any pending run. */
    fun scheduleAfterBoot(context: Context) {
      val request = OneTimeWorkRequestBuilder<AfterBootWorker>()
        .setInitialDelay(3, TimeUnit.MINUTES)
        .build()
      WorkManager.getInstance(context).enqueueUniqueWork(
        AFTER_BOOT, ExistingWorkPolicy.REPLACE, request,
      )
    }

  }
}
