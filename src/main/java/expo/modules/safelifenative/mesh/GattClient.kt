/*
 * Runs the initiating side of a mesh session as a GATT client. start connects and arms a session
 * timeout; the callbacks then request an MTU, discover services, enable outbox notifications
 * through the CCCD, and only then start the SessionRunner. The runner hands outbound frames to
 * enqueue, and its completion hook sets closeWhenDrained, so the connection ends after the queue
 * empties. Every callback reposts its work onto the handler, so all fields are touched on one
 * thread. Frames arriving as outbox notifications are copied and passed to runner.onFrame.
 */
package expo.modules.safelifenative.mesh

import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothProfile
import android.bluetooth.BluetoothStatusCodes
import android.content.Context
import android.os.Build
import android.os.Handler

/** Client-side session over the mesh inbox characteristic.
 * - GATT client operations are stop-and-wait, so outbound frames are queued
 *   here and pumped one at a time.
 * - The session is started via SessionRunner.startInitiator once
 *   notifications on the outbox are enabled. */
class GattClient(
    private val context: Context,
    private val handler: Handler,
    val device: BluetoothDevice,
    peerEph: Long,
    private val onClosed: (GattClient) -> Unit,
) {
    val address: String get() = device.address
    private var gatt: BluetoothGatt? = null
    private var inbox: BluetoothGattCharacteristic? = null
    private var closed = false
    /**
     * Stays false until the CCCD write completes, so pump holds frames queued by the runner until
     * then.
     */
    private var ready = false      // CCCD confirmed; safe to write
    /**
     * Set when a write is accepted, cleared in onCharacteristicWrite; this keeps a single GATT
     * write outstanding.
     */
    private var busy = false       // true while a write is in flight
    private var mtuRequested = false
    private val queue = ArrayDeque<ByteArray>()
    private var closeWhenDrained = false

    /**
     * The session is created as the initiator side for this device's address and the peer's
     * ephemeral id.
     */
    private val runner = SessionRunner(
        MeshEngine.newSession(true, device.address, peerEph),
        handler,
        { frame -> enqueue(frame) },
        { drainThenClose() },
    )
    /**
     * Armed in start and removed in close, so a stalled session is torn down after
     * SessionRunner.SESSION_TIMEOUT_MS.
     */
    private val timeout = Runnable { close() }  // bounded dwell per session

    fun start(): Boolean {
        handler.postDelayed(timeout, SessionRunner.SESSION_TIMEOUT_MS)
        // A null handle or a thrown exception both close right away and make start return false.
        val g = try { device.connectGatt(context, false, callback, BluetoothDevice.TRANSPORT_LE) }
                catch (e: Exception) { null }
        gatt = g
        if (g == null) { close(); return false }
        return true
    }

    private fun enqueue(frame: ByteArray) { queue.addLast(frame); pump() }

    private fun drainThenClose() { closeWhenDrained = true; pump() }

    /**
     * Sends at most one frame per call; each later frame is sent from the next write-completion
     * callback.
     */
    private fun pump() {
        if (closed || busy || !ready) return
        val frame = queue.removeFirstOrNull()
        if (frame == null) {
            // Close only once every queued frame has been written
            if (closeWhenDrained) close()
            return
        }
        // Losing the handle or the inbox characteristic ends the session instead of dropping the
        // frame silently.
        val g = gatt ?: return close()
        val ch = inbox ?: return close()
        val submitted = try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                g.writeCharacteristic(ch, frame, BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT) ==
                    BluetoothStatusCodes.SUCCESS
            } else {
                @Suppress("DEPRECATION")
                run {
                    ch.writeType = BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT
                    ch.value = frame
                    g.writeCharacteristic(ch)
                }
            }
        } catch (e: Exception) { false }
        // A write the stack refuses to queue closes the session, since the frame would otherwise
        // be lost.
        if (submitted) busy = true else close()
    }

    /**
     * Any missing service, characteristic or descriptor closes the session, because no frames can
     * be exchanged without them.
     */
    private fun subscribe(g: BluetoothGatt) {
        val svc = g.getService(Mesh.SERVICE_UUID) ?: return close()
        val ch = svc.getCharacteristic(Mesh.INBOX_UUID) ?: return close()
        val outbox = svc.getCharacteristic(Mesh.OUTBOX_UUID) ?: return close()
        val cccd = outbox.getDescriptor(Mesh.CCCD_UUID) ?: return close()
        inbox = ch
        // CCCD write must also wait for completion before the next GATT op
        val ok = try {
            // A local notification flag alone does not make the peer send anything; the CCCD write
            // below asks the peer to notify.
            if (!g.setCharacteristicNotification(outbox, true)) false
            else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                g.writeDescriptor(cccd, BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE) ==
                    BluetoothStatusCodes.SUCCESS
            } else {
                @Suppress("DEPRECATION")
                run {
                    cccd.value = BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
                    g.writeDescriptor(cccd)
                }
            }
        } catch (e: Exception) { false }
        if (!ok) close()
    }

    private fun discover(g: BluetoothGatt) { try { if (!g.discoverServices()) close() } catch (e: Exception) { close() } }

    /**
     * Idempotent through closed; it cancels the timeout, releases the GATT handle, finishes the
     * runner and reports to onClosed exactly once.
     */
    fun close() {
        if (closed) return
        closed = true
        handler.removeCallbacks(timeout)
        try { gatt?.disconnect(); gatt?.close() } catch (e: Exception) {}
        gatt = null
        runner.finish()
        onClosed(this)
    }

    private val callback = object : BluetoothGattCallback() {
        override fun onConnectionStateChange(g: BluetoothGatt, status: Int, newState: Int) {
            // Callbacks arrive on a binder thread, so each one reposts onto the handler and checks
            // closed again there.
            handler.post { if (closed) return@post
                if (newState == BluetoothProfile.STATE_CONNECTED && status == BluetoothGatt.GATT_SUCCESS) {
                    // Guards against a repeated connected event requesting the MTU twice; if the
                    // request is refused, discovery starts at once.
                    if (!mtuRequested) {
                        mtuRequested = true
                        val requested = try { g.requestMtu(SessionRunner.REQUEST_MTU) } catch (e: Exception) { false }
                        if (!requested) discover(g)
                    }
                } else close()
            }
        }
        override fun onMtuChanged(g: BluetoothGatt, mtu: Int, status: Int) {
            handler.post { if (closed) return@post
                // A failed MTU exchange falls back to SessionRunner.DEFAULT_MTU, so frame sizing
                // still has a value.
                runner.mtu = if (status == BluetoothGatt.GATT_SUCCESS) mtu else SessionRunner.DEFAULT_MTU
                discover(g)
            }
        }
        override fun onServicesDiscovered(g: BluetoothGatt, status: Int) {
            handler.post { if (closed) return@post
                if (status != BluetoothGatt.GATT_SUCCESS) { close(); return@post }
                subscribe(g)
            }
        }
        override fun onDescriptorWrite(g: BluetoothGatt, d: BluetoothGattDescriptor, status: Int) {
            handler.post { if (closed) return@post
                if (status != BluetoothGatt.GATT_SUCCESS) { close(); return@post }
                // The runner starts only after notifications are confirmed, so its first replies
                // cannot be missed.
                ready = true
                runner.startInitiator()
                pump()
            }
        }
        override fun onCharacteristicWrite(g: BluetoothGatt, c: BluetoothGattCharacteristic, status: Int) {
            handler.post { if (closed) return@post
                // busy is cleared before the status check so that close runs with no write marked
                // as outstanding.
                busy = false
                if (status != BluetoothGatt.GATT_SUCCESS) { close(); return@post }
                pump()
            }
        }
        override fun onCharacteristicChanged(g: BluetoothGatt, c: BluetoothGattCharacteristic, value: ByteArray) {
            // Value-passing callback (API 33+).
            if (c.uuid != Mesh.OUTBOX_UUID) return
            // The value is copied before posting because the array may be reused once the callback
            // returns.
            val frame = value.copyOf()
            handler.post { if (!closed) runner.onFrame(frame) }
        }

        // Pre-API 33 callback; reads the characteristic's value.
        @Suppress("DEPRECATION", "OVERRIDE_DEPRECATION")
        override fun onCharacteristicChanged(g: BluetoothGatt, c: BluetoothGattCharacteristic) {
            // On API 33 and above the value-passing overload is used, and returning here avoids
            // handling the same notification twice.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) return
            if (c.uuid != Mesh.OUTBOX_UUID) return
            val frame = c.value?.copyOf() ?: return
            handler.post { if (!closed) runner.onFrame(frame) }
        }
    }
}
