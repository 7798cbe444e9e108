package com.alvelio.app

import android.os.Looper
import android.os.SystemClock
import org.robolectric.RuntimeEnvironment
import androidx.work.Configuration
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import expo.modules.ExpoReactHost
import expo.modules.kotlin.JsPromise
import expo.modules.kotlin.modules.Module
import expo.modules.safelifenative.mesh.MeshEngine
import expo.modules.safelifenative.mesh.MeshEnv
import expo.modules.safelifenative.mesh.MeshService
import keystore.AndroidKeyStoreProvider
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSystem

/** The host's part for the tests: the app as Android starts it, and SafelifeNative as JS reaches it. */
object TestSupport {
  val app: MainApplication get() = RuntimeEnvironment.getApplication() as MainApplication

  val host: ExpoReactHost get() = app.reactHost as ExpoReactHost

  val module: Module get() = host.modules.getValue("SafelifeNative")

  /** What the device has and the previous test's process must not leak: keystore, WorkManager, singletons. */
  fun start() {
    // The app's clock (Robolectric's, which tests move) starts at today's date.
    SystemClock.setCurrentTimeMillis(java.time.Instant.now().toEpochMilli())
    AndroidKeyStoreProvider.install()
    WorkManagerTestInitHelper.initializeTestWorkManager(
      app, Configuration.Builder().setExecutor(SynchronousExecutor()).build(),
    )
    resetStatics()
    // JS is up and listening, as once the app has started.
    host.appContext.events.clear()
  }

  private fun resetStatics() {
    val engine = MeshEngine::class.java
    engine.getDeclaredField("app").apply { isAccessible = true }.set(MeshEngine, null)
    for (name in listOf("peers", "addressEph", "alarmed")) {
      when (val v = engine.getDeclaredField(name).apply { isAccessible = true }.get(MeshEngine)) {
        is MutableMap<*, *> -> v.clear()
        is MutableCollection<*> -> v.clear()
      }
    }
    for (name in listOf("uplinkAt", "purgedAt", "peersEmittedAt")) {
      engine.getDeclaredField(name).apply { isAccessible = true }.setLong(MeshEngine, 0L)
    }
    val db = Class.forName("expo.modules.safelifenative.mesh.MeshDb").getDeclaredField("instance").apply { isAccessible = true }
    (db.get(null) as? android.database.sqlite.SQLiteOpenHelper)?.close()
    db.set(null, null)
    Class.forName("expo.modules.safelifenative.mesh.ScanScheduler").getDeclaredField("scheduledAt")
      .apply { isAccessible = true }.setLong(null, 0L)
    MeshService::class.java.getDeclaredField("running").apply { isAccessible = true }.setBoolean(null, false)
    MeshEnv.invalidateNetwork()
  }

  /** The time the app sees. */
  fun now(): Long = ShadowSystem.currentTimeMillis()

  /** Calls a module function as JS does; an AsyncFunction's promise is awaited with the main looper idled. */
  fun call(name: String, vararg args: Any?): Any? {
    val out = module.call(name, *args)
    if (out !is JsPromise) return out
    repeat(50) {
      shadowOf(Looper.getMainLooper()).idle()
      if (out.settled) return out
      Thread.sleep(10)
    }
    throw AssertionError("$name did not settle")
  }

  /** Waits for work the module handed to the mesh engine's own thread. */
  fun drainMesh() {
    val done = CountDownLatch(1)
    MeshEngine.runLocal { done.countDown() }
    done.await(10, TimeUnit.SECONDS)
    shadowOf(Looper.getMainLooper()).idle()
  }

  fun events(name: String): List<Map<String, Any?>> = synchronized(host.appContext.events) {
    host.appContext.events.filter { it.first == name }.map { it.second }
  }
}
