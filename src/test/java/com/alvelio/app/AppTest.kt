package com.alvelio.app

import android.content.Intent
import android.net.Uri
import com.facebook.react.ReactNativeApplicationEntryPoint
import com.facebook.react.common.ReleaseLevel
import com.facebook.react.defaults.DefaultNewArchitectureEntryPoint
import expo.modules.ApplicationLifecycleDispatcher
import expo.modules.ReactActivityDelegateWrapper
import expo.modules.splashscreen.SplashScreenManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AppTest {
  @Before fun setUp() = TestSupport.start()

  @Test fun appStartsAndServesTheModuleThroughItsReactHost() {
    val app = TestSupport.app
    assertEquals(ReleaseLevel.STABLE, DefaultNewArchitectureEntryPoint.releaseLevel)
    assertTrue(ReactNativeApplicationEntryPoint.loaded)
    assertSame(app, ApplicationLifecycleDispatcher.created)
    assertEquals(false, TestSupport.call("getTrackingIntent"))
  }

  @Test fun launcherAndDeepLinkOpenTheMainComponentWithTheSplash() {
    val launch = TestSupport.app.packageManager.getLaunchIntentForPackage(TestSupport.app.packageName)!!
    val deepLink = Intent(Intent.ACTION_VIEW, Uri.parse("alvelio://sos/new")).setPackage(TestSupport.app.packageName)
    for (intent in listOf(launch, deepLink)) {
      assertEquals(MainActivity::class.java.name, TestSupport.app.packageManager.resolveActivity(intent, 0)!!.activityInfo.name)
      val activity = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
      assertTrue(SplashScreenManager.isRegisteredOn(activity))
      assertEquals("main", (activity.reactActivityDelegate as ReactActivityDelegateWrapper).mainComponentName)
    }
    assertEquals(listOf("main", "main"), TestSupport.app.reactHost.surfaces)
  }

  @Test fun backOnSdk35TakesTheDefaultPath() {
    val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    assertFalse(activity.isFinishing)
    activity.onBackPressed()
    assertTrue(activity.isFinishing)
  }
}
