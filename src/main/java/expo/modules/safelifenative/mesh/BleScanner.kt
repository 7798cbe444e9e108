package expo.modules.safelifenative.mesh

import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanFilter
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.Context
import android.os.Handler
import android.os.ParcelUuid
import kotlin.collections.ArrayDeque

/**
 * Scanner state machine. `setMode` reconciles to the target:
 *  - `idle`/`sos` → one indefinite scan (no alternation).
 *  - `active` → a 10s-on / 20s-off alternation on the handler, throttled at
 *    [MAX_STARTS] starts per [THROTTLE_WINDOW_MS].
 * Skips redundant `setMode` calls and always `stopScan`s the prior callback
 * before starting a new one.
 */
class BleScanner(
    private val context: Context,
    private val handler: Handler,
    private val onResult: (ScanResult) -> Unit,
) {
    /**
     * Null means stopped. A pending cycle then does nothing.
     */
    private var mode: ScanMode? = null
    private var callback: ScanCallback? = null

    // Start-throttle: timestamps of scan starts.
    private val starts = ArrayDeque<Long>()
    private var windowOpen = false

    private val window = Runnable { cycle() }

    fun setMode(next: ScanMode) {
        // no-churn: skip if the mode is unchanged AND a scan is already live.
        if (next == mode && callback != null) return
        // ACTIVE holds no callback during its off-window, so without this check every repeat call
        // would restart the alternation.
        if (next == mode && next == ScanMode.ACTIVE) return
        mode = next
        // Drop any pending cycle so a single timer chain drives the scan.
        handler.removeCallbacks(window)
        stopScan()
        // A new ACTIVE begins with an on-window.
        windowOpen = false
        cycle()
    }

    private fun cycle() {
        val m = mode ?: return // no mode set — nothing to run.
        when (m) {
            ScanMode.IDLE -> startScan(ScanSettings.SCAN_MODE_LOW_POWER)
            ScanMode.SOS -> startScan(ScanSettings.SCAN_MODE_LOW_LATENCY)
            ScanMode.ACTIVE -> {
                // windowOpen toggles each run: an open window is stopped and waits OFF_MS, a
                // closed one starts a scan.
                if (windowOpen) {
                    // end the on-window
                    stopScan()
                    windowOpen = false
                    handler.postDelayed(window, OFF_MS)
                } else {
                    val ok = startScan(ScanSettings.SCAN_MODE_BALANCED)
                    windowOpen = ok
                    // A throttled start has posted its own retry; this one replaces it.
                    handler.removeCallbacks(window)
                    // A failed start re-polls sooner instead of sitting out the off-window.
                    handler.postDelayed(window, if (ok) ON_MS else RETRY_MS)
                }
            }
        }
    }

    private fun allowed(now: Long): Boolean {
        // Drops starts older than 30s. With MAX_STARTS at 4, a fifth start within any 30s span is
        // refused.
        while (starts.isNotEmpty() && now - starts.first() > THROTTLE_WINDOW_MS)
            starts.removeFirst()
        return starts.size < MAX_STARTS
    }

    private fun startScan(scanMode: Int): Boolean {
        // A scan that is already live counts as started and takes no throttle slot.
        if (callback != null) return true
        if (!MeshEnv.canScan(context) || !MeshEnv.bluetoothOn(context)) return false
        val now = System.currentTimeMillis()
        if (!allowed(now)) {
            // Throttled: re-evaluate after a backoff and report no scan started.
            handler.removeCallbacks(window)
            handler.postDelayed(window, RETRY_MS)
            return false
        }
        val scanner = MeshEnv.adapter(context)?.bluetoothLeScanner ?: return false

        val cb = object : ScanCallback() {
            override fun onScanResult(callbackType: Int, result: ScanResult) {
                // Deliver results on the handler thread.
                handler.post { onResult(result) }
            }
            override fun onBatchScanResults(results: MutableList<ScanResult>) {
                handler.post { for (r in results) onResult(r) }
            }
            override fun onScanFailed(errorCode: Int) {
                // Posted to the handler like the results. The identity check ignores failures from
                // a scan that has already been replaced.
                handler.post { if (callback === this) callback = null }
            }
        }
        return try {
            scanner.startScan(filters(), ScanSettings.Builder().setScanMode(scanMode).build(), cb)
            // Recorded only after startScan returns, so a start that throws uses no throttle slot.
            starts.addLast(now)
            callback = cb
            true
        } catch (e: Exception) {
            false
        }
    }

    private fun stopScan() {
        val cb = callback ?: return
        callback = null
        try { MeshEnv.adapter(context)?.bluetoothLeScanner?.stopScan(cb) } catch (e: Exception) {}
    }

    fun stop() {
        handler.removeCallbacks(window)
        mode = null
        // Reset so a later ACTIVE begins with an on-window.
        windowOpen = false
        stopScan()
    }

    companion object {
        private const val MAX_STARTS = 4
        private const val THROTTLE_WINDOW_MS = 30_000L
        private const val ON_MS = 10_000L
        private const val OFF_MS = 20_000L
        /** Re-poll delay when a start was throttled or failed. */
        private const val RETRY_MS = 8_000L

        fun filters(): List<ScanFilter> =
            listOf(
                ScanFilter.Builder()
                    .setServiceUuid(ParcelUuid(Mesh.SERVICE_UUID))
                    .build(),
            )
    }
}
