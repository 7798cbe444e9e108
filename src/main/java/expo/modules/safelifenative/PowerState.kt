package expo.modules.safelifenative

import android.app.ActivityManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.PowerManager
import android.provider.Settings

/** Power facts that can stop background tracking, and the settings screens that lift them. */
object PowerState {
  // Makers' autostart managers, tried in order; the first that starts is opened.
  private val AUTOSTART = listOf(
    ComponentName("com.miui.securitycenter", "com.miui.permcenter.autostart.AutoStartManagementActivity"),
    ComponentName("com.huawei.systemmanager", "com.huawei.systemmanager.startupmgr.ui.StartupNormalAppListActivity"),
    ComponentName("com.coloros.safecenter", "com.coloros.safecenter.permission.startup.StartupAppListActivity"),
    ComponentName("com.vivo.permissionmanager", "com.vivo.permissionmanager.activity.BgStartUpManagerActivity"),
    ComponentName("com.samsung.android.lool", "com.samsung.android.sm.ui.battery.BatteryActivity"),
  )

  fun read(context: Context): Map<String, Any?> {
    val pm = context.getSystemService(Context.POWER_SERVICE) as PowerManager
    val am = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
    return mapOf(
      "ignoringBatteryOptimizations" to pm.isIgnoringBatteryOptimizations(context.packageName),
      "powerSaveMode" to pm.isPowerSaveMode,
      "backgroundRestricted" to (Build.VERSION.SDK_INT >= 28 && am.isBackgroundRestricted),
      "manufacturer" to Build.MANUFACTURER,
    )
  }

  fun openBatteryOptimizationSettings(context: Context): Boolean =
    open(context, Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS))

  /** False when this maker has no known autostart screen. */
  fun openOemAutostart(context: Context): Boolean =
    AUTOSTART.any { open(context, Intent().setComponent(it)) }

  fun openAppSettings(context: Context): Boolean =
    open(context, Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", context.packageName, null)))

  private fun open(context: Context, intent: Intent): Boolean =
    try {
      // NEW_TASK is required because context is the application.
      context.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
      true
    } catch (e: Exception) {
      false
    }
}
