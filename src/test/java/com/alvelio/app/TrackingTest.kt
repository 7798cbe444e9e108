/*
 * Robolectric tests for tracking health. Setting the module's tracking intent schedules the
 * sl24-watchdog work. runHealthCheck rates tracking as ok, stopped, stale or stopped_after_restart
 * from whether ActivityManager lists the location task service in the foreground, and from the
 * intent, last fix and profile that the JS side keeps in its AsyncStorage database. storage writes
 * those rows straight into the RKStorage SQLite file and locationService sets the running-services
 * list, so each test arranges both before calling runHealthCheck. Further tests follow the
 * watchdog into the headless JS task, the boot path that re-registers geofences, activity
 * transitions and mesh work, and the power and settings helpers.
 */
package com.alvelio.app

import android.Manifest
import android.app.ActivityManager
import android.app.NotificationManager
import android.content.ComponentName
import android.content.Context
import android.content.ContextWrapper
import android.content.Intent
import android.database.sqlite.SQLiteDatabase
import android.os.Looper
import android.os.PowerManager
import android.provider.Settings
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.WorkManagerTestInitHelper
import com.google.android.gms.location.ActivityTransition
import com.google.android.gms.location.DetectedActivity
import com.google.android.gms.location.PlayServicesDevice
import expo.modules.safelifenative.Prefs
import expo.modules.safelifenative.WakeTaskService
import expo.modules.safelifenative.WatchdogWorker
import expo.modules.safelifenative.mesh.MeshConfig
import expo.modules.safelifenative.mesh.MeshStore
import java.time.Instant
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowPowerManager

@RunWith(RobolectricTestRunner::class)
class TrackingTest {
  private val app get() = TestSupport.app
  /**
   * Every notification Robolectric holds as posted and not cancelled; the tests count the health
   * notice with it.
   */
  private val notices get() = shadowOf(app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).allNotifications

  @Before fun setUp() = TestSupport.start()

  /**
   * Newest WorkInfo under a unique work name, or null if nothing was enqueued under it. get() can
   * block here because TestSupport.start sets a synchronous executor.
   */
  private fun work(name: String): WorkInfo? = WorkManager.getInstance(app).getWorkInfosForUniqueWork(name).get().lastOrNull()

  /** What the JS side keeps in AsyncStorage's RKStorage database. */
  private fun storage(vararg rows: Pair<String, String>) {
    // Creates the databases folder first, so the file can be opened at the path the app reads.
    app.getDatabasePath("RKStorage").parentFile!!.mkdirs()
    // The table copies AsyncStorage's layout, with key as the primary key. INSERT OR REPLACE lets
    // a later call overwrite a key, as fixSecondsAgo does between checks.
    SQLiteDatabase.openOrCreateDatabase(app.getDatabasePath("RKStorage"), null).use { db ->
      db.execSQL("CREATE TABLE IF NOT EXISTS catalystLocalStorage (key TEXT PRIMARY KEY, value TEXT NOT NULL)")
      for ((k, v) in rows) db.execSQL("INSERT OR REPLACE INTO catalystLocalStorage VALUES (?, ?)", arrayOf(k, v))
    }
  }

  /**
   * Makes ActivityManager list the location task service as running, in the foreground by default,
   * or list no service at all.
   */
  private fun locationService(running: Boolean, foreground: Boolean = true) {
    val info = ActivityManager.RunningServiceInfo().apply {
      service = ComponentName(app, "expo.modules.location.services.LocationTaskService")
      this.foreground = foreground
    }
    shadowOf(app.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager).setServices(if (running) listOf(info) else emptyList())
  }

  /**
   * Writes the intent as on, a last fix given seconds before the app's clock as an ISO instant,
   * and the tracking profile.
   */
  private fun fixSecondsAgo(seconds: Long, profile: String) = storage(
    "sl24.trackingIntent" to "1",
    "sl24.trackingHealth" to """{"lastFixAt":"${Instant.ofEpochMilli(TestSupport.now() - seconds * 1000)}"}""",
    "sl24.tracking" to """{"profile":"$profile"}""",
  )

  /**
   * getHealthFlag answers at once with the stored state map; only runHealthCheck updates that map.
   */
  @Suppress("UNCHECKED_CAST")
  private fun health(): Map<String, Any?> = TestSupport.call("getHealthFlag") as Map<String, Any?>

  /**
   * A health check in between posts one notice, since no location service is listed. Turning the
   * intent off cancels the work and removes that notice.
   */
  @Test fun trackingIntentSchedulesAndCancelsTheWatchdog() {
    TestSupport.call("setTrackingIntent", true, "owner-1")
    assertEquals(true, TestSupport.call("getTrackingIntent"))
    assertEquals(WorkInfo.State.ENQUEUED, work("sl24-watchdog")!!.state)
    TestSupport.call("runHealthCheck")
    assertEquals(1, notices.size)

    TestSupport.call("setTrackingIntent", false, null)
    assertEquals(false, TestSupport.call("getTrackingIntent"))
    assertEquals(WorkInfo.State.CANCELLED, work("sl24-watchdog")!!.state)
    assertEquals(0, notices.size)
  }

  @Test fun healthCheckFindsStoppedOkAndStale() {
    TestSupport.call("setTrackingIntent", true, null)
    locationService(running = false)
    // runHealthCheck is an AsyncFunction whose promise resolves to the new health map, including
    // when the notice was posted.
    val stopped = (TestSupport.call("runHealthCheck") as expo.modules.kotlin.JsPromise).value as Map<*, *>
    assertEquals("stopped", stopped["state"])
    assertNotNull(stopped["lastNoticeAt"])
    assertEquals("Location tracking stopped", shadowOf(notices.single()).contentTitle)

    // The JS side's storage is authoritative: its intent, last fix and cadence decide.
    fixSecondsAgo(60, "drive")
    // A fix 60 s ago on the drive profile, with a foreground service, gives ok and withdraws the
    // stopped notice.
    locationService(running = true)
    TestSupport.call("runHealthCheck")
    assertEquals("ok", health()["state"])
    assertEquals(0, notices.size)

    // A running service that is not in the foreground counts as stopped.
    locationService(running = true, foreground = false)
    TestSupport.call("runHealthCheck")
    assertEquals("stopped", health()["state"])

    locationService(running = true)
    // 1000 s of silence on drive crosses its threshold, so the state is stale.
    fixSecondsAgo(1000, "drive")
    TestSupport.call("runHealthCheck")
    assertEquals("stale", health()["state"])

    // Clearing the flag sets ok and removes the notice without a new check.
    TestSupport.call("clearHealthFlag")
    assertEquals("ok", health()["state"])
    assertEquals(0, notices.size)
  }

  /**
   * The same 2000 s of silence is ok for battery_save but stale for moving_bg. With the threshold
   * at max(900 s, 3 cadences), battery_save's cadence must be over about 667 s, and moving_bg's at
   * most that.
   */
  @Test fun silenceThresholdIsThreeCadencesFlooredAt900Seconds() {
    locationService(running = true)
    fixSecondsAgo(2000, "battery_save")
    TestSupport.call("runHealthCheck")
    assertEquals("ok", health()["state"])
    fixSecondsAgo(2000, "moving_bg")
    TestSupport.call("runHealthCheck")
    assertEquals("stale", health()["state"])
    // Storage says tracking is off: the mirror follows and the state is ok.
    storage("sl24.trackingIntent" to "0")
    TestSupport.call("runHealthCheck")
    assertEquals("ok", health()["state"])
    // The intent was only ever set through storage, yet the module now answers false.
    assertEquals(false, TestSupport.call("getTrackingIntent"))
  }

  /**
   * Forcing the watchdog's period met runs it: it starts WakeTaskService with reason watchdog and,
   * as no location service is listed, records stopped.
   */
  @Test fun watchdogRunWakesTheHeadlessTask() {
    TestSupport.call("setTrackingIntent", true, null)
    WorkManagerTestInitHelper.getTestDriver(app)!!.setPeriodDelayMet(work("sl24-watchdog")!!.id)
    val started = shadowOf(app).nextStartedService
    assertEquals(WakeTaskService::class.java.name, started.component!!.className)
    assertEquals("watchdog", started.getStringExtra("reason"))
    assertEquals("stopped", health()["state"])

    // Running the service through create, start and destroy hands one headless task to the React
    // host, with the reason copied into its data.
    Robolectric.buildService(WakeTaskService::class.java, started).create().startCommand(0, 1).destroy()
    val task = TestSupport.host.headlessTasks.single()
    assertEquals("SafelifeNativeWake", task.taskKey)
    assertEquals("watchdog", task.data.toHashMap()["reason"])

    // A start that Android refuses from the background leaves no wake lock held.
    WatchdogWorker.check(object : ContextWrapper(app) {
      override fun startService(service: Intent?): ComponentName = throw IllegalStateException("Not allowed to start service")
    }, true)
    // This also passes when no wake lock was ever created, since the latest lock is then null.
    assertNotEquals(true, ShadowPowerManager.getLatestWakeLock()?.isHeld)
  }

  /**
   * Sets up the permissions, tracking intent, a home place, activity recognition and an enabled
   * mesh, then reboots with no location service running.
   */
  @Test fun afterBootTheHealthIsCheckedAndEverythingReRegistered() {
    // What the app had set up before the restart.
    shadowOf(app).grantPermissions(
      Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_BACKGROUND_LOCATION,
      Manifest.permission.ACTIVITY_RECOGNITION, Manifest.permission.BLUETOOTH_SCAN,
    )
    Prefs.setIntent(app, true, null)
    Prefs.setPlaces(app, JSONArray().put(JSONObject().put("id", "home").put("lat", 52.52).put("lng", 13.405).put("radiusM", 150.0)))
    Prefs.setActivityEnabled(app, true)
    MeshStore.setConfig(app, MeshConfig.fromJson(JSONObject().put("enabled", true)))
    locationService(running = false)

    // The boot broadcast is delivered on the main looper. Then the sl24-after-boot work's initial
    // delay is forced met, so it runs at once on the synchronous executor.
    app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED))
    shadowOf(Looper.getMainLooper()).idle()
    WorkManagerTestInitHelper.getTestDriver(app)!!.setInitialDelayMet(work("sl24-after-boot")!!.id)
    // With the intent on and no location service after a boot, the state is stopped_after_restart
    // rather than stopped.
    assertEquals("stopped_after_restart", health()["state"])
    assertEquals(1, notices.size)

    // 52.5205 is 0.0005° north of home, about 56 m, inside its 150 m radius, so an enter here
    // shows the fence was registered again.
    PlayServicesDevice.moveTo(app, 52.5205, 13.405)
    PlayServicesDevice.reportActivity(app, DetectedActivity.ON_FOOT, ActivityTransition.ACTIVITY_TRANSITION_ENTER)
    shadowOf(Looper.getMainLooper()).idle()
    assertEquals("home", (TestSupport.call("getGeofenceEvents") as List<*>).map { (it as Map<*, *>)["placeId"] }.single())
    assertEquals("on_foot", (TestSupport.call("getLatestActivity") as Map<*, *>)["type"])
    // The enabled mesh config makes the boot path enqueue sl24-mesh-watchdog.
    assertEquals(WorkInfo.State.ENQUEUED, work("sl24-mesh-watchdog")!!.state)
  }

  /**
   * Power state reads the PowerManager shadow.
   */
  @Test fun powerStateAndItsSettingsScreens() {
    val power = shadowOf(app.getSystemService(Context.POWER_SERVICE) as PowerManager)
    power.setIgnoringBatteryOptimizations(app.packageName, true)
    power.setIsPowerSaveMode(true)
    val state = (TestSupport.call("getPowerState") as expo.modules.kotlin.JsPromise).value as Map<*, *>
    assertEquals(true, state["ignoringBatteryOptimizations"])
    assertEquals(true, state["powerSaveMode"])
    assertEquals(false, state["backgroundRestricted"])

    // Checks that the settings call resolved true exactly when an activity was started, and
    // returns the started Intent or null.
    fun opened(name: String): Intent? {
      val answer = (TestSupport.call(name) as expo.modules.kotlin.JsPromise).value
      return shadowOf(app).nextStartedActivity.also { assertEquals(it != null, answer) }
    }
    assertEquals(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS, opened("openBatteryOptimizationSettings")!!.action)
    assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, opened("openAppSettings")!!.action)
    // From here, starting an activity that nothing resolves fails, so the autostart call resolves
    // false until the security centre's autostart activity is added.
    shadowOf(app).checkActivities(true)
    assertNull(opened("openOemAutostart"))
    val xiaomi = ComponentName("com.miui.securitycenter", "com.miui.permcenter.autostart.AutoStartManagementActivity")
    shadowOf(app.packageManager).addActivityIfNotPresent(xiaomi)
    // The autostart intent targets that exact component.
    assertEquals(xiaomi, opened("openOemAutostart")!!.component)
  }
}
