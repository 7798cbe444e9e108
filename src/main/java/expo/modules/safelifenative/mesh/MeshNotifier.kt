package expo.modules.safelifenative.mesh

import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import expo.modules.safelifenative.Notifier

/** The mesh service's foreground notification and a nearby member's SOS notice. */
object MeshNotifier {
  private const val SERVICE_CHANNEL = "sl24_mesh"
  private const val SOS_CHANNEL = "sl24_mesh_sos"

  fun service(context: Context): Notification =
    Notifier.builder(context, SERVICE_CHANNEL, "Nearby mesh", NotificationManager.IMPORTANCE_LOW)
      .setContentTitle("Nearby safety mesh is on")
      .setContentText("Sharing location and SOS with circle members nearby.")
      .setOngoing(true)
      .build()

  fun postSos(context: Context, displayName: String, id: Int) {
    val notice = Notifier.builder(context, SOS_CHANNEL, "Nearby SOS", NotificationManager.IMPORTANCE_HIGH)
      .setContentTitle("SOS nearby")
      .setContentText("$displayName needs help.")
      .setCategory(NotificationCompat.CATEGORY_ALARM)
      .setPriority(NotificationCompat.PRIORITY_MAX)
      .setAutoCancel(true)
      .build()
    try { NotificationManagerCompat.from(context).notify(id, notice) } catch (_: SecurityException) {}
  }
}
