package expo.modules.safelifenative.mesh

import android.content.Context
import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkManager
import androidx.work.Worker
import androidx.work.WorkerParameters
import java.util.concurrent.TimeUnit

/**
 * MeshWatchdog — periodic WorkManager safety net for the mesh.
 *
 * WorkManager has a floor of 15 minutes for PeriodicWorkRequest.
 *
 * Each run, only if mesh is enabled:
 *  • ticks the engine and uploads own packets if due,
 *  • re-ensures the foreground service.
 */
class MeshWatchdog(context: Context, params: WorkerParameters) : Worker(context, params) {

    override fun doWork(): Result {
        // Success is always returned, even when the check fails. WorkManager therefore never
        // retries or backs off, and the next periodic run is the retry.
        check(applicationContext)
        return Result.success()
    }

    companion object {

        private const val PERIODIC = "sl24-mesh-watchdog"

        /** Execute one watchdog check cycle; errors are swallowed. */
        fun check(context: Context) {
            try {
                // The engine is initialised before its config is read. A disabled mesh skips the
                // tick, the upload and the service restart.
                val ctx = MeshEngine.init(context)
                if (!MeshEngine.config().enabled) return
                MeshEngine.tick()
                MeshEngine.uploadOwnIfDue()
                MeshService.ensure(ctx, "watchdog")
            } catch (_: Exception) {}
        }

        /** Schedule the PeriodicWorkRequest in WorkManager.
         *  Unique work, KEEP policy, no constraints. */
        fun schedule(context: Context) {
            // This runs every 15 minutes, with a 5-minute flex window, so it can fire anywhere in
            // the last 5 minutes of each period.
            val request = PeriodicWorkRequest.Builder(
                MeshWatchdog::class.java,
                15L, TimeUnit.MINUTES, // WorkRequest.MIN_PERIODIC_INTERVAL_MILLIS
                5L, TimeUnit.MINUTES
            )
                .setConstraints(Constraints.NONE)
                .build()

            // KEEP makes repeated scheduling calls leave the existing timer alone.
            WorkManager.getInstance(context).enqueueUniquePeriodicWork(
                PERIODIC,
                ExistingPeriodicWorkPolicy.KEEP, // don't reset timer if already scheduled
                request
            )
        }

        /** Cancel the periodic work request. */
        fun cancel(context: Context) {
            // This uses the same unique name as schedule, so it removes exactly that periodic
            // request.
            WorkManager.getInstance(context).cancelUniqueWork(PERIODIC)
        }
    }
}
