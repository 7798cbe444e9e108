package expo.modules.safelifenative.mesh

import android.app.PendingIntent
import android.bluetooth.le.ScanSettings
import android.content.Context
import android.content.Intent
import android.os.Build

/**
 * Arms a low-power background scan whose results are delivered to MeshScanReceiver through a
 * PendingIntent, re-arming it at most once every REFRESH_MS.
 */
object ScanScheduler {
  private const val REQUEST = 48133
  private const val REFRESH_MS = 10 * 60_000L
  @Volatile private var scheduledAt = 0L

  private fun pendingIntent(context: Context): PendingIntent {
    // From API 31 mutability must be declared, and the system fills scan results into this intent.
    val mutable = if (Build.VERSION.SDK_INT >= 31) PendingIntent.FLAG_MUTABLE else 0
    // The fixed request code and receiver let cancel's stopScan match the intent that schedule
    // armed.
    return PendingIntent.getBroadcast(
      context,
      REQUEST,
      Intent(context, MeshScanReceiver::class.java),
      PendingIntent.FLAG_UPDATE_CURRENT or mutable,
    )
  }

  /** Arms a fresh scan unless one was armed within the last REFRESH_MS. No-op
   *  without scan permission, or with Bluetooth off. */
  fun schedule(context: Context) {
    // startScan with a PendingIntent needs API 26.
    if (Build.VERSION.SDK_INT < 26) return
    val app = context.applicationContext
    if (!MeshEnv.canScan(app) || !MeshEnv.bluetoothOn(app)) return
    val now = System.currentTimeMillis()
    // With REFRESH_MS of 10 minutes, a call 5 minutes after a successful arm returns here.
    if (now - scheduledAt < REFRESH_MS) return
    // Failures leave scheduledAt unchanged, so the next call retries.
    try {
      val scanner = MeshEnv.adapter(app)?.bluetoothLeScanner ?: return
      val settings = ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_POWER).build()
      val result = scanner.startScan(BleScanner.filters(), settings, pendingIntent(app))
      // 0 = started. Only mark as scheduled on a successful start.
      if (result == 0) scheduledAt = now
    } catch (_: Exception) {}
  }

  /** Clears the refresh timestamp and stops the PendingIntent scan. */
  fun cancel(context: Context) {
    if (Build.VERSION.SDK_INT < 26) return
    // Reset first so the next schedule re-arms even if stopping returns early or throws.
    scheduledAt = 0L
    val app = context.applicationContext
    try {
      if (!MeshEnv.canScan(app) || !MeshEnv.bluetoothOn(app)) return
      val scanner = MeshEnv.adapter(app)?.bluetoothLeScanner ?: return
      scanner.stopScan(pendingIntent(app))
    } catch (_: Exception) {}
  }
}
