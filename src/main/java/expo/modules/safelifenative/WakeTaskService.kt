package expo.modules.safelifenative

import android.content.Context
import android.content.Intent
import com.facebook.react.HeadlessJsTaskService
import com.facebook.react.bridge.Arguments
import com.facebook.react.jstasks.HeadlessJsTaskConfig

/**
 * Headless JS entrypoint: boots the RN host WITHOUT a UI and runs the
 * 'SafelifeNativeWake' task with the wake reason.
 */
class WakeTaskService : HeadlessJsTaskService() {
  override fun getTaskConfig(intent: Intent?): HeadlessJsTaskConfig {
    val reason = intent?.getStringExtra(EXTRA_REASON) ?: "unknown"
    val data = Arguments.createMap().apply { putString(EXTRA_REASON, reason) }
    // The task gets a 60 s timeout. true lets it run while the app is in the foreground.
    return HeadlessJsTaskConfig(TASK_NAME, data, TIMEOUT_MS, true)
  }

  companion object {
    const val EXTRA_REASON = "reason"
    const val TASK_NAME = "SafelifeNativeWake"

    private const val TIMEOUT_MS = 60_000L

    /**
     * Starts the task via plain startService(), then acquires the
     * headless wake lock. Returns false when the start is refused or fails.
     */
    fun start(context: Context, reason: String): Boolean {
      return try {
        val intent = Intent(context, WakeTaskService::class.java)
          .putExtra(EXTRA_REASON, reason)
        // A null ComponentName means the service was not found. A thrown exception, such as a
        // refused background start, also maps to false.
        val started = context.startService(intent) != null
        // The wake lock is taken only for a started service, which releases it, so the device can
        // stay awake until the task begins.
        if (started) HeadlessJsTaskService.acquireWakeLockNow(context)
        started
      } catch (e: Exception) {
        false
      }
    }
  }
}
