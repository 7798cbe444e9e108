/*
 * Robolectric tests that call the SafelifeNative module as JS would, through TestSupport.call, and
 * check its answers, the state it stores and the events it emits to JS. They cover the activity
 * recognition permission and transitions, place geofences and their capped event log, the SOS
 * alarm's volume handling, notification policy access and the SOS quick settings tile. Device
 * input comes from PlayServicesDevice reports and Robolectric shadows. Each report is followed by
 * idling the main looper, so its delivery has run before the assertions read TestSupport.events or
 * the module's getters.
 */
package com.alvelio.app

import android.Manifest
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.media.AudioManager
import android.os.Looper
import android.provider.Settings
import android.service.quicksettings.Tile
import android.service.quicksettings.TileService
import com.google.android.gms.location.ActivityTransition.Companion.ACTIVITY_TRANSITION_ENTER
import com.google.android.gms.location.ActivityTransition.Companion.ACTIVITY_TRANSITION_EXIT
import com.google.android.gms.location.DetectedActivity
import com.google.android.gms.location.PlayServicesDevice
import expo.modules.kotlin.JsPromise
import expo.modules.safelifenative.Prefs
import expo.modules.safelifenative.R
import expo.modules.safelifenative.SosTileService
import java.lang.reflect.Proxy
import java.time.Duration
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource

@RunWith(RobolectricTestRunner::class)
class PlacesSosTest {
  /**
   * Read through TestSupport each time because Robolectric gives every test a fresh application.
   */
  private val app get() = TestSupport.app

  /**
   * Runs before each test, so every test starts with the clock set to now, a keystore, a
   * synchronous WorkManager, reset mesh statics and an empty event log.
   */
  @Before fun setUp() = TestSupport.start()

  /**
   * Runs everything queued on the main looper, so posted work has finished before the next
   * assertion.
   */
  private fun idle() = shadowOf(Looper.getMainLooper()).idle()

  /**
   * Only for AsyncFunctions: the cast fails if the function returns a plain value.
   * TestSupport.call has already waited for the promise to settle, so value and code are final
   * here.
   */
  private fun promise(name: String, vararg args: Any?) = TestSupport.call(name, *args) as JsPromise

  /**
   * Without the permission the request resolves false. Once Robolectric grants it, both the
   * promise and the synchronous check give true.
   */
  @Test fun activityRecognitionPermissionAnswersTheGrantState() {
    assertEquals(false, promise("requestActivityRecognitionPermission").value)
    // With the host's permissions manager removed, the request rejects with a code instead of
    // resolving.
    TestSupport.host.appContext.permissions = null
    assertEquals("E_NO_PERMISSIONS", promise("requestActivityRecognitionPermission").code)
    shadowOf(app).grantPermissions(Manifest.permission.ACTIVITY_RECOGNITION)
    assertEquals(true, promise("requestActivityRecognitionPermission").value)
    assertEquals(true, TestSupport.call("hasActivityRecognitionPermission"))
  }

  /**
   * Transitions reach JS and getLatestActivity only between start and stop; starting without the
   * permission rejects.
   */
  @Test fun activityTransitionsReachJsWhileStarted() {
    assertEquals("E_ACTIVITY_TRANSITIONS", promise("startActivityTransitions").code)
    shadowOf(app).grantPermissions(Manifest.permission.ACTIVITY_RECOGNITION)
    val started = promise("startActivityTransitions")
    assertTrue(started.settled && started.code == null)

    PlayServicesDevice.reportActivity(app, DetectedActivity.IN_VEHICLE, ACTIVITY_TRANSITION_ENTER)
    idle()
    assertEquals("in_vehicle", (TestSupport.call("getLatestActivity") as Map<*, *>)["type"])
    PlayServicesDevice.reportActivity(app, DetectedActivity.IN_VEHICLE, ACTIVITY_TRANSITION_EXIT)
    idle()
    assertEquals(listOf("enter", "exit"), TestSupport.events("onActivityTransition").map { it["transition"] })
    // The latest activity is still the enter: the later exit for the same type emitted an event
    // but did not replace it.
    assertEquals("enter", (TestSupport.call("getLatestActivity") as Map<*, *>)["transition"])

    promise("stopActivityTransitions")
    PlayServicesDevice.reportActivity(app, DetectedActivity.STILL, ACTIVITY_TRANSITION_ENTER)
    idle()
    // Still two events: after stopActivityTransitions the STILL report reaches no listener.
    assertEquals(2, TestSupport.events("onActivityTransition").size)
  }

  @Test fun placeGeofencesDeliverEnterAndExit() {
    // The second place has no id and the third gives no radius.
    val places = listOf(
      mapOf("id" to "home", "lat" to 52.52, "lng" to 13.405, "radiusM" to 40.0),
      mapOf("lat" to 52.0, "lng" to 13.0),
      mapOf("id" to "work", "lat" to 52.53, "lng" to 13.42),
    )
    // Without fine and background location, registration rejects with E_PERMISSION.
    assertEquals("E_PERMISSION", promise("registerPlaceGeofences", places).code)
    shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_BACKGROUND_LOCATION)
    assertNull(promise("registerPlaceGeofences", places).code)
    // Prefs keeps the places as a JSON array; the entry without an id is gone, so 2 of the 3
    // remain, in order.
    assertEquals(listOf("home", "work"), Prefs.places(app).let { a -> (0 until a.length()).map { a.getJSONObject(it).getString("id") } })

    // 80 m from home: inside the 100 m floor, outside the 40 m asked for.
    PlayServicesDevice.moveTo(app, 52.52072, 13.405)
    // Leaving for 52.0, 13.0 exits home; that is also the point of the place without an id, which
    // gives no event because it was never kept.
    PlayServicesDevice.moveTo(app, 52.0, 13.0)
    idle()
    val events = (TestSupport.call("getGeofenceEvents") as List<*>).map { it as Map<*, *> }
    // Work is about 1.5 km from both points visited, so only home's enter and exit are logged.
    assertEquals(listOf("home" to "enter", "home" to "exit"), events.map { it["placeId"] to it["transition"] })
    // The stored log and the JS events carry the same timestamps in the same order, so each
    // transition is stored and emitted once.
    assertEquals(events.map { it["at"] }, TestSupport.events("onGeofenceTransition").map { it["at"] })

    // With both the log and the geofences cleared, standing at work's centre records nothing.
    TestSupport.call("clearGeofenceEvents")
    promise("clearPlaceGeofences")
    PlayServicesDevice.moveTo(app, 52.53, 13.42)
    idle()
    assertEquals(emptyList<Any>(), TestSupport.call("getGeofenceEvents"))
  }

  /**
   * 60 appends, with at running from 0 to 59, leave 50 entries, oldest first: p0 to p9 are
   * dropped, so p10 leads.
   */
  @Test fun geofenceEventRingKeepsTheLast50() {
    repeat(60) { Prefs.appendGeofenceEvent(app, JSONObject().put("placeId", "p$it").put("transition", "enter").put("at", it)) }
    val events = TestSupport.call("getGeofenceEvents") as List<*>
    assertEquals(50, events.size)
    assertEquals("p10", (events.first() as Map<*, *>)["placeId"])
  }

  @Test fun sosAlarmPlaysLoudAndRestoresTheVolume() {
    // Registers the alarm resource with Robolectric's media player so it can be prepared;
    // MediaInfo gives a 1000 ms duration and a 0 ms preparation delay.
    ShadowMediaPlayer.addMediaInfo(
      DataSource.toDataSource("android.resource://${app.packageName}/${R.raw.sl24_sos_alarm}"),
      ShadowMediaPlayer.MediaInfo(1000, 0),
    )
    val audio = app.getSystemService(Context.AUDIO_SERVICE) as AudioManager
    // A low starting volume of 2 shows both the raise to the maximum while playing and the restore
    // afterwards.
    audio.setStreamVolume(AudioManager.STREAM_ALARM, 2, 0)
    assertEquals(true, promise("startSosAlarm", true, 30.0).value)
    assertEquals(true, TestSupport.call("isSosAlarmPlaying"))
    assertEquals(audio.getStreamMaxVolume(AudioManager.STREAM_ALARM), audio.getStreamVolume(AudioManager.STREAM_ALARM))
    promise("stopSosAlarm")
    assertEquals(false, TestSupport.call("isSosAlarmPlaying"))
    assertEquals(2, audio.getStreamVolume(AudioManager.STREAM_ALARM))

    // With 5.0 as the second argument, advancing the main looper 5 seconds ends the alarm by
    // itself and also restores the volume.
    promise("startSosAlarm", true, 5.0)
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5))
    assertEquals(false, TestSupport.call("isSosAlarmPlaying"))
    assertEquals(2, audio.getStreamVolume(AudioManager.STREAM_ALARM))
  }

  /**
   * hasNotificationPolicyAccess follows the NotificationManager's grant; opening the settings
   * resolves true and starts the policy access screen.
   */
  @Test fun notificationPolicyAccess() {
    val nm = app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
    assertEquals(false, TestSupport.call("hasNotificationPolicyAccess"))
    shadowOf(nm).setNotificationPolicyAccessGranted(true)
    assertEquals(true, TestSupport.call("hasNotificationPolicyAccess"))
    assertEquals(true, promise("openNotificationPolicySettings").value)
    assertEquals(Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS, shadowOf(app).nextStartedActivity.action)
  }

  /**
   * Once listening, the tile shows an inactive SOS. A click while locked ends with the tile
   * unlocked, one onNativeSosTrigger from quick_settings and the SOS deep link opened.
   */
  @Test fun sosTileOpensTheSosScreenAfterUnlock() {
    val tile = Robolectric.buildService(SosTileService::class.java).create().get()
    tile.onStartListening()
    assertEquals("SOS", tile.qsTile.label)
    assertEquals(Tile.STATE_INACTIVE, tile.qsTile.state)

    // System UI's part: it starts the PendingIntent the tile hands over.
    val qs = Class.forName("android.service.quicksettings.IQSService")
    // A dynamic proxy of the hidden IQSService interface plays System UI: startActivity sends the
    // PendingIntent at args[1], and every other call returns null.
    val systemUi = Proxy.newProxyInstance(qs.classLoader, arrayOf(qs)) { _, method, args ->
      if (method.name == "startActivity") (args[1] as PendingIntent).send()
      null
    }
    // TileService sends its requests to System UI through the private mService field, so
    // reflection puts the proxy there before the click.
    TileService::class.java.getDeclaredField("mService").apply { isAccessible = true }.set(tile, systemUi)
    shadowOf(tile).setLocked(true)
    tile.onClick()
    assertFalse(tile.isLocked)
    assertEquals("quick_settings", TestSupport.events("onNativeSosTrigger").single()["source"])
    val opened = shadowOf(app).nextStartedActivity
    assertEquals("alvelio://sos/new", opened.dataString)
    assertEquals(MainActivity::class.java.name, app.packageManager.resolveActivity(opened, 0)!!.activityInfo.name)
  }
}
