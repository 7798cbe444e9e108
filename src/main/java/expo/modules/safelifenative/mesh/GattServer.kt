/*
 * Runs a BLE GATT server that exposes one primary service, with a writable inbox characteristic
 * and a notify-only outbox, and drives one SessionRunner for each peer that connects in. Binder
 * callbacks post their work to the handler instead of touching conns from the callback thread. The
 * first inbox or CCCD write from a peer creates its Conn through conn(). Inbox frames then go to
 * the runner, whose send path queues frames that pump() sends as notifications one at a time once
 * the peer has subscribed. Every teardout path goes through end(): a disconnect, the runner's
 * onDone, the session timeout, or close().
 */
package expo.modules.safelifenative.mesh

import android.annotation.SuppressLint
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattServer
import android.bluetooth.BluetoothGattServerCallback
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.bluetooth.BluetoothStatusCodes
import android.content.Context
import android.os.Build
import android.os.Handler

/**
 * isClientLink lets conn() ignore peers already linked from the client side, and linkCount gives
 * the total of live links that conn() checks against MAX_LINKS.
 */
@SuppressLint("MissingPermission")
internal class GattServer(
  private val context: Context,
  private val handler: Handler,
  private val isClientLink: (address: String) -> Boolean,
  private val linkCount: () -> Int,
) {
  private var server: BluetoothGattServer? = null
  private var outbox: BluetoothGattCharacteristic? = null

  /**
   * busy is true while a notification awaits onNotificationSent, and queue holds frames not yet
   * sent, in order.
   */
  private class Conn(val device: BluetoothDevice, val runner: SessionRunner) {
    var subscribed = false
    var busy = false
    val queue = ArrayDeque<ByteArray>()
    var timeout: Runnable? = null
  }

  /**
   * Keyed by device address; an entry lives from the first inbox or CCCD write until end() removes
   * it.
   */
  private val conns = HashMap<String, Conn>()

  // Cap the table at 32 entries, dropping the oldest.
  private val mtus = object : LinkedHashMap<String, Int>() {
    override fun removeEldestEntry(eldest: MutableMap.MutableEntry<String, Int>?): Boolean = size > 32
  }

  private val callback = object : BluetoothGattServerCallback() {
    override fun onConnectionStateChange(device: BluetoothDevice, status: Int, newState: Int) {
      // Connects create no state here, since a Conn is only made on the first write.
      if (newState != BluetoothProfile.STATE_DISCONNECTED) return
      handler.post { conns[device.address]?.let { end(it, disconnect = false) } }
    }

    override fun onCharacteristicWriteRequest(
      device: BluetoothDevice,
      requestId: Int,
      characteristic: BluetoothGattCharacteristic,
      preparedWrite: Boolean,
      responseNeeded: Boolean,
      offset: Int,
      value: ByteArray?,
    ) {
      // Only a single whole write to the inbox is accepted; prepared writes and nonzero offsets
      // are refused.
      val ok = characteristic.uuid == Mesh.INBOX_UUID && !preparedWrite && offset == 0 && value != null
      if (responseNeeded) {
        try {
          server?.sendResponse(
            device, requestId,
            if (ok) BluetoothGatt.GATT_SUCCESS else BluetoothGatt.GATT_FAILURE, 0, null,
          )
        } catch (_: Exception) {}
      }
      if (!ok) return
      // Copied so the posted task owns its own array.
      val frame = value!!.copyOf()
      handler.post { conn(device)?.runner?.onFrame(frame) }
    }

    override fun onDescriptorWriteRequest(
      device: BluetoothDevice,
      requestId: Int,
      descriptor: BluetoothGattDescriptor,
      preparedWrite: Boolean,
      responseNeeded: Boolean,
      offset: Int,
      value: ByteArray?,
    ) {
      val ok = descriptor.uuid == Mesh.CCCD_UUID
      if (responseNeeded) {
        try {
          server?.sendResponse(
            device, requestId,
            if (ok) BluetoothGatt.GATT_SUCCESS else BluetoothGatt.GATT_FAILURE, 0, null,
          )
        } catch (_: Exception) {}
      }
      if (!ok) return
      // Only the notify bit counts: 01 00 subscribes, while 00 00, 02 00 or an empty value
      // unsubscribes.
      val on = value != null && value.isNotEmpty()
        && (value[0].toInt() and BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE[0].toInt()) != 0
      handler.post {
        // A CCCD write alone can open a session, since conn() creates one.
        val c = conn(device) ?: return@post
        c.subscribed = on
        pump(c)
      }
    }

    override fun onDescriptorReadRequest(
      device: BluetoothDevice,
      requestId: Int,
      offset: Int,
      descriptor: BluetoothGattDescriptor,
    ) {
      // Reads subscription state on the handler, where conns is updated.
      handler.post {
        val subscribed = conns[device.address]?.subscribed == true
        val value = if (subscribed) BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
        else BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE
        try {
          server?.sendResponse(device, requestId, BluetoothGatt.GATT_SUCCESS, 0, value)
        } catch (_: Exception) {}
      }
    }

    // The MTU is stored even without a Conn, so a session opened later starts with the negotiated
    // size.
    override fun onMtuChanged(device: BluetoothDevice, mtu: Int) {
      handler.post {
        mtus[device.address] = mtu
        conns[device.address]?.runner?.mtu = mtu
      }
    }

    override fun onNotificationSent(device: BluetoothDevice, status: Int) {
      handler.post {
        val c = conns[device.address] ?: return@post
        // busy is cleared whatever the status, so the queue keeps moving.
        c.busy = false
        pump(c)
      }
    }
  }

  /**
   * Repeated calls return true once open; false means missing permission, Bluetooth off, no
   * manager, or a failed service add.
   */
  fun open(): Boolean {
    if (server != null) return true
    if (!MeshEnv.canConnect(context) || !MeshEnv.bluetoothOn(context)) return false
    val mgr = context.getSystemService(Context.BLUETOOTH_SERVICE) as? BluetoothManager ?: return false
    val s = try {
      mgr.openGattServer(context, callback)
    } catch (_: Exception) {
      null
    } ?: return false
    val service = BluetoothGattService(Mesh.SERVICE_UUID, BluetoothGattService.SERVICE_TYPE_PRIMARY)
    val inbox = BluetoothGattCharacteristic(
      Mesh.INBOX_UUID,
      BluetoothGattCharacteristic.PROPERTY_WRITE or BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE,
      BluetoothGattCharacteristic.PERMISSION_WRITE,
    )
    // A permission of 0 means peers can neither read nor write the outbox; it only notifies.
    val out = BluetoothGattCharacteristic(
      Mesh.OUTBOX_UUID,
      BluetoothGattCharacteristic.PROPERTY_NOTIFY,
      0,
    )
    out.addDescriptor(
      BluetoothGattDescriptor(
        Mesh.CCCD_UUID,
        BluetoothGattDescriptor.PERMISSION_READ or BluetoothGattDescriptor.PERMISSION_WRITE,
      )
    )
    service.addCharacteristic(inbox)
    service.addCharacteristic(out)
    // The server is closed on failure, so none stays open without the service.
    if (!s.addService(service)) {
      s.close()
      return false
    }
    server = s
    outbox = out
    return true
  }

  fun close() {
    // Iterates over a copy, because end() removes entries from conns.
    conns.values.toList().forEach { end(it, disconnect = true) }
    conns.clear()
    try {
      server?.close()
    } catch (_: Exception) {}
    server = null
    outbox = null
  }

  val count get() = conns.size
  fun has(address: String): Boolean = conns.containsKey(address)
  val isOpen get() = server != null

  /**
   * Returns the existing Conn, null for client-side links, or null after turning the peer away
   * when linkCount() is already 3.
   */
  private fun conn(device: BluetoothDevice): Conn? {
    conns[device.address]?.let { return it }
    if (isClientLink(device.address)) return null
    if (linkCount() >= MAX_LINKS) {
      try { server?.cancelConnection(device) } catch (_: Exception) {}
      return null
    }
    val ctx = MeshEngine.newSession(initiator = false, address = device.address, peerEph = null)
    // The send and onDone lambdas need c, which can only be built after the runner.
    lateinit var c: Conn
    val runner = SessionRunner(
      ctx, handler,
      send = { frame -> enqueue(c, frame) },
      onDone = { end(c, disconnect = true) },
    )
    runner.mtu = mtus[device.address] ?: SessionRunner.DEFAULT_MTU
    c = Conn(device, runner)
    val t = Runnable { end(c, disconnect = true) }
    c.timeout = t
    // The session ends after SESSION_TIMEOUT_MS even while it is still active.
    handler.postDelayed(t, SessionRunner.SESSION_TIMEOUT_MS)
    conns[device.address] = c
    return c
  }

  private fun end(c: Conn, disconnect: Boolean) {
    // The identity check keeps a stale Conn from removing a newer one for the same address.
    if (conns[c.device.address] === c) conns.remove(c.device.address)
    c.timeout?.let { handler.removeCallbacks(it) }
    c.runner.finish()
    if (disconnect) try {
      server?.cancelConnection(c.device)
    } catch (_: Exception) {
    }
  }

  private fun enqueue(c: Conn, frame: ByteArray) {
    c.queue.addLast(frame)
    pump(c)
  }

  private fun pump(c: Conn) {
    val s = server ?: return
    val char = outbox ?: return
    if (c.busy || !c.subscribed || c.queue.isEmpty()) return
    // Frames of a Conn that has already ended are not sent.
    if (conns[c.device.address] !== c) return
    val frame = c.queue.removeFirst()
    val sent = try {
      // From API 33 the call returns a status code; older releases set the value on the
      // characteristic and return a boolean.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
        s.notifyCharacteristicChanged(c.device, char, false, frame) ==
          BluetoothStatusCodes.SUCCESS
      } else {
        @Suppress("DEPRECATION")
        run {
          char.setValue(frame)
          s.notifyCharacteristicChanged(c.device, char, false)
        }
      }
    } catch (_: Exception) {
      false
    }
    if (sent) {
      c.busy = true
    } else {
      // A failed frame goes back to the front to keep its order, and pump retries after RETRY_MS
      // (50 ms).
      c.queue.addFirst(frame)
      handler.postDelayed({ pump(c) }, RETRY_MS)
    }
  }

  companion object {
    private const val RETRY_MS = 50L
    // Up to three live links; a further arrival on the server side is
    // turned away.
    const val MAX_LINKS = 3
  }
}
