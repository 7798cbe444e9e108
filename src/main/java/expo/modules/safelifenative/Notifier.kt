package expo.modules.safelifenative

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat

/** The "location tracking stopped" notice, and the channel and tap action the app's notices share. */
object Notifier {
  private const val CHANNEL = "sl24_tracking"
  private const val STOPPED_ID = 48120

  /** Creates the channel once (API 26+) and returns a builder that opens the app when tapped. */
  fun builder(context: Context, channel: String, name: String, importance: Int): NotificationCompat.Builder {
    if (Build.VERSION.SDK_INT >= 26) {
      (context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
        .createNotificationChannel(NotificationChannel(channel, name, importance))
    }
    val open = context.packageManager.getLaunchIntentForPackage(context.packageName)
    val tap = open?.let { PendingIntent.getActivity(context, 7004, it, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE) }
    return NotificationCompat.Builder(context, channel)
      .setSmallIcon(context.applicationInfo.icon)
      .setContentIntent(tap)
  }

  /** Posts the notice (one text for stopped, one for stopped after a restart) and stamps lastNoticeAt. */
  fun postStopped(context: Context, afterRestart: Boolean) {
    val text = if (afterRestart) "Location sharing did not restart after your phone restarted. Open the app to resume it."
    else "Location sharing has stopped. Open the app to resume it."
    val notice = builder(context, CHANNEL, "Tracking status", NotificationManager.IMPORTANCE_HIGH)
      .setContentTitle("Location tracking stopped")
      .setContentText(text)
      .setAutoCancel(true)
      .build()
    // Without the notification permission the notice is not shown; the stamp still records the attempt.
    try { NotificationManagerCompat.from(context).notify(STOPPED_ID, notice) } catch (_: SecurityException) {}
    Prefs.sp(context).edit().putLong("lastNoticeAt", System.currentTimeMillis()).apply()
  }

  fun clearStopped(context: Context) = NotificationManagerCompat.from(context).cancel(STOPPED_ID)
}
