package expo.modules.safelifenative.mesh

import android.app.Service
import android.bluetooth.BluetoothAdapter
import android.bluetooth.le.AdvertiseSettings
import android.bluetooth.le.ScanResult
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ServiceInfo
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.os.Build
import android.os.Handler
import android.os.HandlerThread
import android.os.IBinder
import android.os.ParcelUuid
import androidx.core.content.ContextCompat
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

class MeshService : Service() {

  private lateinit var handler: Handler
  private var thread: HandlerThread? = null

  private var advertiser: BleAdvertiser? = null
  private var scanner: BleScanner? = null
  private var gattServer: GattServer? = null
  private val clients = HashMap<String, GattClient>()
  private var netCallback: ConnectivityManager.NetworkCallback? = null
  private var btReceiver: BroadcastReceiver? = null

  private var started = false
  private val tick = Runnable { tick() }

  override fun onCreate() {
    super.onCreate()
    MeshEngine.init(this)
    val thread = HandlerThread("sl24-mesh")
    thread.start()
    this.thread = thread
    handler = Handler(thread.looper)
  }

  /**
   * Promotes to the foreground first; if that fails the service stops itself without a restart.
   * The first start sets up the radios, later starts just re-run the tick immediately.
   */
  override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
    if (!promote()) {
      stopSelf()
      return START_NOT_STICKY
    }
    // Set only after promotion succeeds, so ensure does not treat a failed start as running.
    running = true
    MeshEngine.emitState()
    if (!started) {
      // Guards setup so radios and receivers are created only once per service instance.
      started = true
      handler.post {
        setup()
        tick()
      }
    } else {
      handler.post {
        // Drop the pending tick before running one now, so only one delayed tick chain ever
        // exists.
        handler.removeCallbacks(tick)
        tick()
      }
    }
    return START_STICKY
  }

  private fun promote(): Boolean = try {
    val notification = MeshNotifier.service(this)
    if (Build.VERSION.SDK_INT >= 29) {
      startForeground(
        48131,
        notification,
        ServiceInfo.FOREGROUND_SERVICE_TYPE_CONNECTED_DEVICE,
      )
    } else {
      // The same notification id is used on both branches.
      startForeground(48131, notification)
    }
    true
  } catch (e: Exception) {
    // A denied foreground start is reported as a failed promotion.
    false
  }

  private fun setup() {
    val context: Context = this

    // The running service replaces the periodic scans.
    ScanScheduler.cancel(context)

    advertiser = BleAdvertiser(context)
    scanner = BleScanner(context, handler) { onScan(it) }
    gattServer = GattServer(
      context, handler,
      { address -> clients.containsKey(address) },
      { linkCount() },
    )

    // Network changes invalidate the cached reachability answer before the next tick decides how
    // hard to scan.
    val cm = getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    val callback = object : ConnectivityManager.NetworkCallback() {
      override fun onAvailable(network: Network) = changed()
      override fun onLost(network: Network) = changed()
      override fun onCapabilitiesChanged(network: Network, networkCapabilities: NetworkCapabilities) = changed()

      private fun changed() {
        MeshEnv.invalidateNetwork()
        handler.post {
          // Same rule as in onStartCommand: cancel the queued tick so this change does not start a
          // second chain.
          handler.removeCallbacks(tick)
          tick()
        }
      }
    }
    try {
      cm.registerDefaultNetworkCallback(callback)
      // Stored only after registration succeeds, so teardown never unregisters a callback that was
      // not registered.
      netCallback = callback
    } catch (_: Exception) {
    }

    // Adapter state changes: close the GATT server and let the next tick reopen it.
    val receiver = object : BroadcastReceiver() {
      override fun onReceive(ctx: Context, intent: Intent) {
        handler.post {
          gattServer?.close()
          // Reopening happens in tick only while Bluetooth reports on.
          handler.removeCallbacks(tick)
          tick()
        }
      }
    }
    try {
      registerReceiver(receiver, IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED))
      btReceiver = receiver
    } catch (_: Exception) {
    }
  }

  private fun linkCount(): Int = clients.size + (gattServer?.count ?: 0)

  /**
   * One duty-cycle step: advance the engine, check policy, sync the radios to what the engine says,
   * upload our own report when online, and schedule the next tick.
   */
  private fun tick() {
    MeshEngine.tick()

    // A live link in either direction keeps the service up even when otherwise idle and online.
    if (!shouldRun(this, linkCount() > 0)) {
      shutdown()
      return
    }

    val sos = MeshEngine.sosActive() || MeshEngine.peerSosNearby()
    val online = MeshEnv.online(this)
    val scanMode = when {
      sos -> ScanMode.SOS
      // Online with nothing waiting to upload needs only light scanning.
      online && !MeshEngine.hasPendingUplink() -> ScanMode.IDLE
      else -> ScanMode.ACTIVE
    }

    if (MeshEnv.bluetoothOn(this)) {
      gattServer?.let { if (!it.isOpen) it.open() }
      advertiser?.update(
        MeshEngine.advert(),
        when (scanMode) {
          ScanMode.SOS -> AdvertiseSettings.ADVERTISE_MODE_LOW_LATENCY
          ScanMode.ACTIVE -> AdvertiseSettings.ADVERTISE_MODE_BALANCED
          ScanMode.IDLE -> AdvertiseSettings.ADVERTISE_MODE_LOW_POWER
        },
      )
      scanner?.setMode(scanMode)
    } else {
      advertiser?.stop()
      scanner?.stop()
    }

    if (online) {
      MeshEngine.runIo { MeshEngine.uploadOwnIfDue() }
    }

    // Reached only when policy passes; a shutdown returns earlier, which ends the tick chain.
    handler.postDelayed(tick, TICK_MS)
  }

  /**
   * Feeds a mesh advertisement to the engine and, when the engine wants contact and a link slot is
   * free, connects to the peer as a GATT client.
   */
  private fun onScan(result: ScanResult) {
    val data = AdvertData.decode(result.scanRecord?.getServiceData(ParcelUuid(Mesh.SERVICE_UUID))) ?: return
    val address = result.device?.address ?: return
    if (!MeshEngine.onAdvert(address, result.rssi, data)) return

    // Skip peers already linked either way; links count clients plus server connections, capped at
    // MAX_LINKS (3).
    if (clients.containsKey(address)) return
    if (gattServer?.has(address) == true) return
    if (linkCount() >= MAX_LINKS) return
    if (!MeshEnv.canConnect(this)) return
    val client = GattClient(this, handler, result.device, data.ephemeralId) { client ->
      if (clients[client.address] === client) clients.remove(client.address)
    }
    // Registered before start so the close callback can find and remove it.
    clients[address] = client
    client.start()
  }

  private fun teardown() {
    handler.removeCallbacks(tick)
    // Iterate over a copy: closing a client can run its callback, which removes entries from the
    // map.
    for (client in clients.values.toList()) client.close()
    clients.clear()
    gattServer?.close()
    advertiser?.stop()
    scanner?.stop()
    try {
      netCallback?.let {
        (getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager).unregisterNetworkCallback(it)
      }
    } catch (_: Exception) {
    }
    // Cleared so a later teardown (shutdown followed by onDestroy) skips the unregister.
    netCallback = null
    try {
      btReceiver?.let(::unregisterReceiver)
    } catch (_: Exception) {
    }
    btReceiver = null
  }

  /**
   * Policy says not to run: release the radios and fall back to ScanScheduler's periodic scans
   * while the mesh is enabled.
   */
  private fun shutdown() {
    teardown()
    // Periodic scans resume only while the mesh is still enabled.
    if (MeshEngine.config().enabled) ScanScheduler.schedule(this)
    stopSelf()
  }

  override fun onDestroy() {
    running = false

    // Tear down on the mesh thread and wait briefly for it to finish.
    if (::handler.isInitialized) {
      // teardown runs on the mesh thread, where the other radio and client work is posted; wait up
      // to 2 seconds.
      val latch = CountDownLatch(1)
      handler.post {
        teardown()
        latch.countDown()
      }
      try {
        latch.await(2, TimeUnit.SECONDS)
      } catch (_: InterruptedException) {
      }
    }
    // quitSafely still runs messages already due, so a teardown posted above is not discarded.
    thread?.quitSafely()
    thread = null

    MeshEngine.emitState()
    super.onDestroy()
  }

  override fun onBind(intent: Intent?): IBinder? = null

  companion object {
    private const val TICK_MS = 5000L
    private const val MAX_LINKS = 3

    /** Live-process flag. Persistent state is Config.enabled. */
    @Volatile
    var running: Boolean = false
      private set

    /** The gate for all autonomous work (start / ensure / boot / tick). */
    fun shouldRun(context: Context, linksActive: Boolean = false): Boolean {
      val ctx = MeshEngine.init(context)
      if (!MeshEngine.config().enabled || !MeshEngine.registered()) return false
      if (!MeshEnv.hasPermissions(ctx) || !MeshEnv.bluetoothOn(ctx) || !MeshEnv.supported(ctx)) return false

      // Keep running while offline, in SOS, or with a live BLE link; when online and idle, only
      // while acting as a gateway with recent peer activity.
      if (linksActive) return true
      if (!MeshEnv.online(ctx)) return true
      if (MeshEngine.sosActive() || MeshEngine.peerSosNearby()) return true
      // Gateway flags must be nonzero and a peer seen within PEER_ACTIVITY_MS (300000 ms, 5
      // minutes).
      return MeshEngine.gatewayFlags(false) != 0 &&
        MeshEngine.recentPeerActivity(PEER_ACTIVITY_MS)
    }

    /** Requests a foreground start. Returns false when the request is denied. */
    fun start(context: Context): Boolean {
      val ctx = context.applicationContext
      // On Android 12+ a start without any Bluetooth runtime permission cannot succeed.
      if (Build.VERSION.SDK_INT >= 31 && !MeshEnv.anyBluetoothRuntimePermission(ctx)) {
        return false
      }
      return try {
        ContextCompat.startForegroundService(ctx, Intent(ctx, MeshService::class.java))
        true
      } catch (_: IllegalStateException) {
        false
      } catch (_: SecurityException) {
        false
      }
    }

    /**
     * Starts the service when policy says so; otherwise, or when the start is denied, falls back
     * to ScanScheduler's periodic scans.
     */
    fun ensure(context: Context, reason: String) {
      val ctx = context.applicationContext
      try {
        if (shouldRun(ctx)) {
          // An already running service is left alone; a denied start falls back to periodic scans.
          if (!running && !start(ctx)) ScanScheduler.schedule(ctx)
        } else if (!running && MeshEngine.config().enabled) {
          ScanScheduler.schedule(ctx)
        }
      } catch (_: Exception) {
      }
    }

    fun stop(context: Context) {
      val ctx = context.applicationContext
      try {
        ctx.stopService(Intent(ctx, MeshService::class.java))
      } catch (_: Exception) {
      }
    }

    /** Re-arms the watchdog and ensures the service after boot when the mesh is enabled. */
    fun onBoot(context: Context) {
      val ctx = context.applicationContext
      try {
        MeshEngine.init(ctx)
        if (!MeshEngine.config().enabled) return
        // Same permission check as start; without it the service start could not succeed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && !MeshEnv.anyBluetoothRuntimePermission(ctx)) {
          return
        }
        MeshWatchdog.schedule(ctx)
        ensure(ctx, "boot")
      } catch (_: Exception) {
      }
    }

    private const val PEER_ACTIVITY_MS = 300000L
  }
}
