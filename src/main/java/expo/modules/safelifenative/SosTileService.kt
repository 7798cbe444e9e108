/*
 * Provides a Quick Settings tile that always shows as an inactive tile labelled "SOS". When it is
 * tapped, it emits an onNativeSosTrigger event to JS and opens the app's own sos/new deep link,
 * collapsing the shade. On a locked device, unlockAndRun runs this only after the user unlocks.
 */
package expo.modules.safelifenative

import android.app.PendingIntent
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.service.quicksettings.Tile
import android.service.quicksettings.TileService

class SosTileService : TileService() {
  override fun onStartListening() {
    qsTile?.let {
      it.state = Tile.STATE_INACTIVE
      it.label = "SOS"
      it.updateTile()
    }
  }

  override fun onClick() {
    val action = Runnable {
      val intent = Intent(Intent.ACTION_VIEW, Uri.parse("alvelio://sos/new"))
        .setPackage(packageName)
        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
      SafelifeNativeModule.emit(
        "onNativeSosTrigger",
        mapOf("source" to "quick_settings", "at" to System.currentTimeMillis()),
      )
      // From Android 14 on this uses the PendingIntent overload of startActivityAndCollapse;
      // earlier versions only have the Intent overload.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
        val pending = PendingIntent.getActivity(
          this, 7003, intent,
          PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
        startActivityAndCollapse(pending)
      } else {
        @Suppress("DEPRECATION")
        startActivityAndCollapse(intent)
      }
    }
    if (isLocked) unlockAndRun(action) else action.run()
  }
}
