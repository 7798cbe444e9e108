package expo.modules.safelifenative.mesh

import android.bluetooth.le.BluetoothLeScanner
import android.bluetooth.le.ScanResult
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.ParcelUuid

/** Results of ScanScheduler's background scan: each mesh advert goes to the engine, then the service is ensured. */
class MeshScanReceiver : BroadcastReceiver() {
  override fun onReceive(context: Context, intent: Intent) {
    @Suppress("DEPRECATION")
    val results = intent.getParcelableArrayListExtra<ScanResult>(BluetoothLeScanner.EXTRA_LIST_SCAN_RESULT) ?: return
    MeshEngine.init(context)
    for (r in results) {
      val adv = AdvertData.decode(r.scanRecord?.getServiceData(ParcelUuid(Mesh.SERVICE_UUID))) ?: continue
      MeshEngine.onAdvert(r.device.address, r.rssi, adv)
    }
    MeshService.ensure(context, "scan")
  }
}
