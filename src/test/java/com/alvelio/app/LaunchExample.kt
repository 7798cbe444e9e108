package com.alvelio.app

import android.Manifest
import android.os.Looper
import expo.modules.ReactActivityDelegateWrapper
import expo.modules.kotlin.JsPromise
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * The start (README): the app launched as the launcher does, then SafelifeNative called through
 * the app's React host as JS would, printing each answer and the events JS receives.
 * Run with `mvn -B test -Dtest=LaunchExample`.
 */
@RunWith(RobolectricTestRunner::class)
class LaunchExample {
  private fun js(name: String, vararg args: Any?): Any? {
    val out = TestSupport.call(name, *args)
    val shown = if (out is JsPromise) (if (out.code != null) "rejected ${out.code}: ${out.message}" else out.value) else out
    println("$name(${args.joinToString()}) -> $shown")
    return shown
  }

  @Test fun launch() {
    TestSupport.start()
    val app = TestSupport.app
    val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
    val activity = Robolectric.buildActivity(MainActivity::class.java, launch).setup().get()
    println("started ${activity.javaClass.simpleName}, component \"${(activity.reactActivityDelegate as ReactActivityDelegateWrapper).mainComponentName}\"")
    println("modules: ${TestSupport.host.modules.keys}")

    js("setTrackingIntent", true, "owner-1")
    js("getTrackingIntent")
    js("runHealthCheck")
    js("getPowerState")
    js("isSosAlarmPlaying")
    js("requestActivityRecognitionPermission")

    shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_BACKGROUND_LOCATION)
    js("registerPlaceGeofences", listOf(mapOf("id" to "home", "lat" to 52.52, "lng" to 13.405, "radiusM" to 150.0)))

    MeshFixture().use { mesh ->
      val server = mesh.server
      mesh.bluetooth()
      mesh.online(true)
      js("meshIsSupported")
      val key = js("meshGetPublicKey") as String
      val creds = server.register(expo.modules.safelifenative.mesh.Bytes.unhex(key)!!, java.util.UUID.randomUUID().toString(), "Me")
      js("meshSetCredentials", mesh.json(creds))
      js("meshConfigure", mapOf("enabled" to true, "bridgeMode" to "circles", "apiBase" to server.apiBase))
      js("meshEnqueueFix", mapOf("lat" to 52.52, "lng" to 13.405, "accuracyM" to 10.0, "capturedAt" to TestSupport.now().toDouble()))
      TestSupport.drainMesh()
      js("meshGetState")
      // Five minutes on, the mesh watchdog's periodic run uploads the fix to the relay server.
      mesh.advance(java.time.Duration.ofMinutes(6))
      mesh.runWatchdog()
      js("meshGetState")
    }
    shadowOf(Looper.getMainLooper()).idle()
    for ((name, body) in TestSupport.host.appContext.events.toList()) println("event $name $body")
  }
}
