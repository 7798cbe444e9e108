package expo.modules.safelifenative.mesh

import android.bluetooth.le.AdvertiseCallback
import android.bluetooth.le.AdvertiseData
import android.bluetooth.le.AdvertiseSettings
import android.content.Context
import android.os.ParcelUuid

/**
 * Connectionless GATT advertiser. Owns at most ONE live `AdvertiseCallback`.
 * Restarts when the advert content or mode changes; on a hard start failure it
 * increments [failures] and leaves the callback untracked so the next `update`
 * retries.
 */
class BleAdvertiser(private val context: Context) {

    private var callback: AdvertiseCallback? = null
    private var current: ByteArray? = null
    private var currentMode: Int = -1
    var failures: Int = 0
        private set

    fun update(data: AdvertData, mode: Int) {
        val encoded = data.encode()
        // Same bytes and mode with a live callback: keep the running advert instead of stopping
        // and restarting it.
        if (callback != null && currentMode == mode && Bytes.equal(current, encoded)) return
        // Stop before the permission and radio checks, so a revoked permission or a radio turned
        // off never leaves an old advert running.
        stop()
        if (!MeshEnv.canAdvertise(context) || !MeshEnv.bluetoothOn(context)) return
        val adapter = MeshEnv.adapter(context) ?: return
        val advertiser = adapter.bluetoothLeAdvertiser ?: return

        val settings = AdvertiseSettings.Builder()
            .setAdvertiseMode(mode)
            .setTxPowerLevel(if (mode == AdvertiseSettings.ADVERTISE_MODE_LOW_LATENCY) {
                AdvertiseSettings.ADVERTISE_TX_POWER_HIGH
            } else {
                AdvertiseSettings.ADVERTISE_TX_POWER_MEDIUM
            })
            .setConnectable(true)
            .setTimeout(0)
            .build()

        val parcelUuid = ParcelUuid(Mesh.SERVICE_UUID)
        // The service UUID goes in the primary advert and the advert data in
        // the scan response, so each packet fits the 31-byte limit on its own.
        val primary = AdvertiseData.Builder()
            .setIncludeDeviceName(false)
            .setIncludeTxPowerLevel(false)
            .addServiceUuid(parcelUuid)
            .build()
        val response = AdvertiseData.Builder()
            .setIncludeDeviceName(false)
            .setIncludeTxPowerLevel(false)
            .addServiceData(parcelUuid, encoded)
            .build()

        val cb = object : AdvertiseCallback() {
            override fun onStartSuccess(settingsInEffect: AdvertiseSettings?) { failures = 0 }
            override fun onStartFailure(errorCode: Int) {
                // This advert is still on air, so it is not counted as a failure.
                if (errorCode == ADVERTISE_FAILED_ALREADY_STARTED) return
                failures += 1
                // Clear state only if this callback is still current. A late failure from a
                // replaced callback must not wipe the newer one. A null callback makes the next
                // update retry.
                if (callback === this) { callback = null; current = null }
            }
        }
        try {
            advertiser.startAdvertising(settings, primary, response, cb)
            callback = cb
            current = encoded
            currentMode = mode
            // Not counted against `failures` here — the async result is.
        } catch (e: Exception) {
            callback = null
            current = null
        }
    }

    fun stop() {
        val cb = callback ?: return
        // State is cleared before stopAdvertising, so it is reset even if that call throws.
        callback = null
        current = null
        try {
            MeshEnv.adapter(context)?.bluetoothLeAdvertiser?.stopAdvertising(cb)
        } catch (e: Exception) { }
    }
}
