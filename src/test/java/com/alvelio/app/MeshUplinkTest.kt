/*
 * Tests the JS-facing mesh calls that run without a live BLE session: support and permission
 * answers, identity and credentials, the start and stop of the service and the watchdog, and own
 * fixes and SOS sealed per circle into the outbox and later uploaded to the fixture's relay
 * server. Each test enqueues through TestSupport.call and waits for the module's background work
 * with drainMesh. It then moves the clock with advance and runs the watchdog once. Results are
 * read from MeshDb rows, meshGetState, emitted events and the server.
 */
package com.alvelio.app

import androidx.work.WorkInfo
import androidx.work.WorkManager
import expo.modules.kotlin.JsPromise
import expo.modules.safelifenative.mesh.DevicePacket
import expo.modules.safelifenative.mesh.LocPlain
import expo.modules.safelifenative.mesh.MeshDb
import expo.modules.safelifenative.mesh.MeshEngine
import expo.modules.safelifenative.mesh.MeshService
import expo.modules.safelifenative.mesh.Packets
import java.time.Duration
import java.util.Base64
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MeshUplinkTest {
  private lateinit var mesh: MeshFixture
  private val app get() = TestSupport.app

  @Before fun setUp() {
    TestSupport.start()
    mesh = MeshFixture()
  }

  @After fun tearDown() = mesh.close()

  /**
   * State of the latest work under that unique name, or null if none was ever enqueued.
   */
  private fun work(name: String) = WorkManager.getInstance(app).getWorkInfosForUniqueWork(name).get().lastOrNull()?.state

  private fun rows() = MeshDb.get(app).ownAll()

  /**
   * Builds the map JS would pass, with every number a Double and one entry per circle with its
   * sharing mode.
   */
  private fun fix(capturedAt: Long, vararg circles: Pair<String, String>) = mapOf(
    "lat" to 52.520008, "lng" to 13.404954, "accuracyM" to 12.0, "batteryPct" to 64.0, "capturedAt" to capturedAt.toDouble(),
    "circles" to circles.map { (id, sharing) -> mapOf("circleId" to id, "sharing" to sharing) },
  )

  @Test fun supportAndPermissionsAnswerTheDevice() {
    assertEquals(false, TestSupport.call("meshIsSupported"))
    assertEquals(false, TestSupport.call("meshHasPermissions"))
    assertEquals(false, (TestSupport.call("meshRequestPermissions") as JsPromise).value)
    assertEquals("denied", mesh.state()["permissions"])
    // With the permissions module set to null, the request still resolves to false instead of
    // failing.
    TestSupport.host.appContext.permissions = null
    assertEquals(false, (TestSupport.call("meshRequestPermissions") as JsPromise).value)

    mesh.bluetooth()
    assertEquals(true, TestSupport.call("meshIsSupported"))
    assertEquals(true, (TestSupport.call("meshRequestPermissions") as JsPromise).value)
    val state = mesh.state()
    assertEquals("granted", state["permissions"])
    assertEquals(true, state["bluetoothOn"])
    // Permissions and Bluetooth are fine, but no credentials were set, so the device is not
    // registered.
    assertEquals(false, state["registered"])
  }

  @Test fun identityCredentialsAndDirectory() {
    mesh.setUp()
    val key = (TestSupport.call("meshGetPublicKey") as JsPromise).value
    assertEquals(key, (TestSupport.call("meshGetPublicKey") as JsPromise).value)
    assertEquals(true, mesh.state()["registered"])
    // Credentials with a deviceId that is not hex are ignored, and the earlier registration stays.
    TestSupport.call("meshSetCredentials", mapOf("deviceId" to "not-hex", "uplinkKey" to "AAAA"))
    assertEquals(true, mesh.state()["registered"])
    // The directory holds one circle, so the hello carries one tag.
    assertEquals(1, MeshEngine.hello().tags.size)
  }

  @Test fun configureStartsAndStopsTheMesh() {
    mesh.setUp(online = false)
    assertEquals(WorkInfo.State.ENQUEUED, work("sl24-mesh-watchdog"))
    assertEquals(MeshService::class.java.name, shadowOf(app).nextStartedService.component!!.className)

    TestSupport.call("meshConfigure", mapOf("enabled" to false))
    assertEquals(WorkInfo.State.CANCELLED, work("sl24-mesh-watchdog"))
    assertEquals(MeshService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
  }

  @Test fun ownFixIsSealedPerCircleAndUploadedWhenDue() {
    mesh.setUp()
    val approx = mesh.server.createCircle(listOf(mesh.me))
    val paused = mesh.server.createCircle(listOf(mesh.me))
    // The two new circles only reach the module once the directory is sent again.
    TestSupport.call("meshSetDirectory", mesh.json(mesh.server.directory()))
    val at = TestSupport.now()
    TestSupport.call("meshEnqueueFix", fix(at, mesh.circle to "precise", approx to "approximate", paused to "paused"))
    TestSupport.drainMesh()
    // Sorted scopes 1, 2, 2: one uplink-scope row and two circle-scope rows, so the paused circle
    // gets none.
    assertEquals(listOf(1, 2, 2), rows().map { it.scope }.sorted())
    // Circle ids are stored without dashes.
    val approxRow = rows().single { it.circleId == approx.replace("-", "") }
    val key = Base64.getDecoder().decode(
      (mesh.server.directory().getJSONArray("circles").let { a -> (0 until a.length()).map { a.getJSONObject(it) } }
        .single { it.getString("circleId") == approx }).getJSONArray("epochs").getJSONObject(0).getString("key"),
    )
    val coarse = LocPlain.decode(Packets.open(DevicePacket.decode(approxRow.packet)!!, key)!!)!!
    assertTrue(coarse.approximate)
    // Approximate sharing coarsens 52.520008 to 52.52, which is 52_520_000.
    assertEquals(52_520_000, coarse.latE6)

    // Not yet due: locations wait five minutes.
    mesh.runWatchdog()
    assertEquals(1, mesh.state()["outboxCount"])
    // Six minutes is past the five-minute wait, so this watchdog run uploads.
    mesh.advance(Duration.ofMinutes(6))
    mesh.runWatchdog()
    assertEquals(0, mesh.state()["outboxCount"])
    // The ack event lists the captured time of each acknowledged fix.
    assertEquals(listOf(at), TestSupport.events("onMeshAck").single()["capturedAts"])
    assertNotNull(mesh.state()["lastUplinkAt"])
    val seen = mesh.server.lastLocation(mesh.creds.getString("deviceId"))!!
    // The server holds the precise fix, 52_520_008, with battery 64, not the coarsened one.
    assertEquals(52_520_008, seen.loc.latE6)
    assertEquals(64, seen.loc.battery)
  }

  @Test fun rowsStayOfflineOrWithTheTokenRefused() {
    mesh.setUp()
    TestSupport.call("meshEnqueueFix", fix(TestSupport.now()))
    TestSupport.drainMesh()
    mesh.advance(Duration.ofMinutes(6))
    mesh.online(false)
    // Offline, the watchdog keeps the row even though it is due.
    mesh.runWatchdog()
    assertEquals(1, mesh.state()["outboxCount"])

    mesh.online(true)
    // put changes mesh.creds in place, so this fixture's creds now hold the refused token.
    TestSupport.call("meshSetCredentials", mesh.json(mesh.creds.put("relayToken", "refused")))
    mesh.runWatchdog()
    assertEquals(1, mesh.state()["outboxCount"])
    assertNull(mesh.state()["lastUplinkAt"])
  }

  @Test fun sosIsSealedAdvertisedAndUploaded() {
    mesh.setUp()
    val sos = fix(TestSupport.now(), mesh.circle to "precise") + mapOf("startedAt" to TestSupport.now().toDouble(), "kind" to "crash")
    TestSupport.call("meshTriggerSos", sos)
    TestSupport.drainMesh()
    assertEquals(listOf(2, 2), rows().map { it.type })
    // Bit 8 of the advert flags is set while an SOS is active.
    assertEquals(8, MeshEngine.advert().flags and 8)
    TestSupport.call("meshClearSos")
    TestSupport.drainMesh()
    // Clearing the SOS removes its rows and the advert bit.
    assertEquals(emptyList<Any>(), rows())
    assertEquals(0, MeshEngine.advert().flags and 8)

    TestSupport.call("meshTriggerSos", sos)
    TestSupport.drainMesh()
    mesh.advance(Duration.ofMinutes(3))
    mesh.runWatchdog()
    val recorded = mesh.server.sosOf(mesh.creds.getString("deviceId"))!!
    assertEquals(1, recorded.code)
    // The SOS started three minutes before now, so startedAt is now in seconds minus 180, within 2
    // s.
    assertEquals(TestSupport.now() / 1000 - 180, recorded.startedAt, 2.0)
  }

  /**
   * Overload that compares two Longs within a tolerance, since JUnit's delta form takes doubles.
   */
  private fun assertEquals(expected: Long, actual: Long, delta: Double) = assertTrue("$expected vs $actual", Math.abs(expected - actual) <= delta)

  @Test fun snapshotComesBackWithTheMembersLocations() {
    mesh.setUp()
    TestSupport.call("meshEnqueueFix", fix(TestSupport.now()))
    TestSupport.drainMesh()
    mesh.advance(Duration.ofMinutes(6))
    mesh.runWatchdog()

    TestSupport.call("meshRequestSnapshot", mesh.circle)
    TestSupport.drainMesh()
    mesh.advance(Duration.ofMinutes(1))
    mesh.runWatchdog()
    // After the snapshot answer arrives, no own rows are left.
    assertEquals(emptyList<Any>(), rows())
    val snapshot = TestSupport.events("onMeshSnapshot").single()
    assertEquals(mesh.circle, snapshot["circleId"])
    val members = (TestSupport.call("meshGetSnapshots") as List<*>).map { it as Map<*, *> }.single()["members"] as List<*>
    val mine = members.map { it as Map<*, *> }.single { it["userId"] == mesh.me }
    assertEquals(true, mine["hasLocation"])
    // The member entry shows this phone's precise latitude, and the peer, which never sent a fix,
    // has no location.
    assertEquals(52.520008, mine["lat"] as Double, 1e-9)
    assertEquals(false, members.map { it as Map<*, *> }.single { it["userId"] == mesh.peerUser }["hasLocation"])
  }

  @Test fun ackThroughRemovesOwnLocationsUpToThatTime() {
    mesh.setUp()
    val t = TestSupport.now()
    TestSupport.call("meshEnqueueFix", fix(t - 60_000))
    TestSupport.call("meshEnqueueFix", fix(t))
    TestSupport.drainMesh()
    assertEquals(2, mesh.state()["outboxCount"])
    // Acknowledging through t - 60_000 removes the older fix and keeps the one captured at t.
    TestSupport.call("meshAckThrough", (t - 60_000).toDouble())
    TestSupport.drainMesh()
    assertEquals(listOf(t), rows().map { it.capturedMs })
  }
}
