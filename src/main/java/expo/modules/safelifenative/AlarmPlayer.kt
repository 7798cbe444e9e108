package expo.modules.safelifenative

import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.media.AudioAttributes
import android.media.AudioManager
import android.media.MediaPlayer
import android.os.Handler
import android.os.Looper
import android.provider.Settings

/** Plays the SOS alarm sound (optionally looping), raises the ALARM stream to its maximum volume
 *  and restores it on stop, and exposes start/stop + notification-policy (DND access) helpers. */
object AlarmPlayer {
  private val handler = Handler(Looper.getMainLooper())
  private var player: MediaPlayer? = null
  private var previousVolume: Int? = null
  /**
   * Passes null, so stopInternal restores volume through SafelifeNativeModule.appCtx.
   */
  private val autoStop = Runnable { synchronized(this) { stopInternal(null) } }

  @Synchronized
  fun start(context: Context, loop: Boolean, maxSeconds: Int): Boolean {
    val app = context.applicationContext
    // Stops earlier playback first, restoring its volume, so previousVolume records the user's
    // level rather than the already-raised one.
    stopInternal(app)

    val audio = app.getSystemService(Context.AUDIO_SERVICE) as AudioManager
    previousVolume = audio.getStreamVolume(AudioManager.STREAM_ALARM)
    // Flag 0 changes the volume without showing the system volume UI.
    audio.setStreamVolume(AudioManager.STREAM_ALARM, audio.getStreamMaxVolume(AudioManager.STREAM_ALARM), 0)

    val attrs = AudioAttributes.Builder()
      .setUsage(AudioAttributes.USAGE_ALARM)
      .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
      .build()

    // A player that cannot be made ends the start, with the user's volume restored.
    val mp = MediaPlayer.create(app, R.raw.sl24_sos_alarm, attrs, audio.generateAudioSessionId())
      ?: return false.also { stopInternal(app) }
    mp.isLooping = loop
    // Looping playback never completes, so only play-once mode reaches stopInternal here.
    mp.setOnCompletionListener { synchronized(this) { if (!it.isLooping) stopInternal(app) } } // play-once mode ends itself
    mp.start()
    player = mp

    // maxSeconds of zero or less disables auto-stop. The Long multiply avoids Int overflow, e.g.
    // 30 gives 30000 ms.
    if (maxSeconds > 0) handler.postDelayed(autoStop, maxSeconds * 1000L)
    return true
  }

  @Synchronized
  fun stop(context: Context) = stopInternal(context.applicationContext)

  private fun stopInternal(context: Context?) {
    // Removed first so a pending auto-stop cannot end a later playback.
    handler.removeCallbacks(autoStop)
    player?.let {
      // stop() can throw in some player states; release runs regardless.
      try { if (it.isPlaying) it.stop() } catch (_: IllegalStateException) {}
      it.release()
    }
    player = null

    val prev = previousVolume
    // If both contexts are null, volume is not restored but previousVolume is still cleared.
    val ctx = context ?: SafelifeNativeModule.appCtx
    if (prev != null && ctx != null) {
      val audio = ctx.getSystemService(Context.AUDIO_SERVICE) as AudioManager
      audio.setStreamVolume(AudioManager.STREAM_ALARM, prev, 0)
    }
    previousVolume = null
  }

  @Synchronized
  fun playing(): Boolean = player != null

  /** True if the user has granted Do Not Disturb access. */
  fun hasPolicyAccess(context: Context): Boolean {
    val nm = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
    return nm.isNotificationPolicyAccessGranted
  }

  /** Open the DND-access settings screen so the user can allow this app. Returns false if it can't be opened. */
  fun openPolicySettings(context: Context): Boolean =
    try {
      // NEW_TASK is required because context may not be an Activity.
      val intent = Intent(Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
      context.startActivity(intent)
      true
    } catch (e: Exception) {
      false
    }
}
