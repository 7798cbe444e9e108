package expo.modules.safelifenative.mesh

import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothManager
import android.content.Context
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.BatteryManager
import android.os.Build
import android.os.SystemClock

/** The device facts the mesh decides on: Bluetooth, its permissions, the network and the battery. */
object MeshEnv {
  private const val NETWORK_TTL_MS = 30_000L

  /** (online, unmetered, read at) until invalidateNetwork or the TTL drops it. */
  @Volatile private var network: Triple<Boolean, Boolean, Long>? = null

  private fun granted(context: Context, permission: String): Boolean =
    context.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED

  fun supported(context: Context): Boolean =
    context.packageManager.hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE) && adapter(context) != null

  /** From Android 12 the three Bluetooth permissions; before it, location for scanning. */
  fun requiredPermissions(): Array<String> =
    if (Build.VERSION.SDK_INT >= 31) {
      arrayOf(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_ADVERTISE, Manifest.permission.BLUETOOTH_CONNECT)
    } else {
      arrayOf(Manifest.permission.ACCESS_FINE_LOCATION)
    }

  fun hasPermissions(context: Context): Boolean = requiredPermissions().all { granted(context, it) }

  fun anyBluetoothRuntimePermission(context: Context): Boolean =
    Build.VERSION.SDK_INT < 31 || requiredPermissions().any { granted(context, it) }

  fun canScan(context: Context): Boolean =
    granted(context, if (Build.VERSION.SDK_INT >= 31) Manifest.permission.BLUETOOTH_SCAN else Manifest.permission.ACCESS_FINE_LOCATION)

  fun canAdvertise(context: Context): Boolean =
    Build.VERSION.SDK_INT < 31 || granted(context, Manifest.permission.BLUETOOTH_ADVERTISE)

  fun canConnect(context: Context): Boolean =
    Build.VERSION.SDK_INT < 31 || granted(context, Manifest.permission.BLUETOOTH_CONNECT)

  fun adapter(context: Context): BluetoothAdapter? =
    (context.getSystemService(Context.BLUETOOTH_SERVICE) as? BluetoothManager)?.adapter

  fun bluetoothOn(context: Context): Boolean = try {
    adapter(context)?.isEnabled == true
  } catch (_: SecurityException) {
    false
  }

  fun online(context: Context): Boolean = network(context).first

  fun unmetered(context: Context): Boolean = network(context).second

  fun invalidateNetwork() {
    network = null
  }

  private fun network(context: Context): Triple<Boolean, Boolean, Long> {
    val now = SystemClock.elapsedRealtime()
    network?.let { if (now - it.third < NETWORK_TTL_MS) return it }
    val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    val caps = try { cm.getNetworkCapabilities(cm.activeNetwork) } catch (_: SecurityException) { null }
    val online = caps != null && caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) &&
      caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
    val unmetered = caps?.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED) == true
    return Triple(online, unmetered, now).also { network = it }
  }

  fun batteryPct(context: Context): Int =
    (context.getSystemService(Context.BATTERY_SERVICE) as BatteryManager).getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY)

  fun charging(context: Context): Boolean =
    (context.getSystemService(Context.BATTERY_SERVICE) as BatteryManager).isCharging
}
