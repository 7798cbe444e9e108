/*
 * End-to-end tests of the mesh service over simulated Bluetooth. The service's GATT server answers
 * a peer that connects, and this phone connects out as initiator. Other tests cover the service
 * stopping itself when online and idle, the background scan PendingIntent bringing it back, and
 * the engine turning away bad packets. PeerPhone plays the other phone: it seals packets with the
 * fixture's peer key and the server-issued keys, frames messages and reassembles what this phone
 * sends. The service works on its own HandlerThread, read by reflection, so idle drains that
 * looper and then the main one, and tests pump both after every radio event.
 */
package com.alvelio.app

import android.app.NotificationManager
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattServer
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.bluetooth.le.BluetoothLeScanner
import android.bluetooth.le.ScanRecord
import android.bluetooth.le.ScanResult
import android.content.Context
import android.content.Intent
import android.os.HandlerThread
import android.os.Looper
import expo.modules.safelifenative.R
import expo.modules.safelifenative.mesh.Bytes
import expo.modules.safelifenative.mesh.DevicePacket
import expo.modules.safelifenative.mesh.Frames
import expo.modules.safelifenative.mesh.Hello
import expo.modules.safelifenative.mesh.LocPlain
import expo.modules.safelifenative.mesh.Mesh
import expo.modules.safelifenative.mesh.MeshEngine
import expo.modules.safelifenative.mesh.MeshMessage
import expo.modules.safelifenative.mesh.MeshService
import expo.modules.safelifenative.mesh.Packets
import expo.modules.safelifenative.mesh.Reassembler
import expo.modules.safelifenative.mesh.ServerPacket
import expo.modules.safelifenative.mesh.SosPlain
import expo.modules.safelifenative.mesh.Tags
import java.lang.reflect.Proxy
import java.util.Base64
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBluetoothDevice
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource

@RunWith(RobolectricTestRunner::class)
class MeshSessionTest {
  private lateinit var mesh: MeshFixture
  private val app get() = TestSupport.app
  private lateinit var service: MeshService
  /**
   * One fixed device address serves as the peer in scan results, GATT server callbacks and
   * outgoing connections.
   */
  private val peerDevice: BluetoothDevice = ShadowBluetoothDevice.newInstance("AA:BB:CC:DD:EE:01")

  @Before fun setUp() {
    TestSupport.start()
    mesh = MeshFixture()
    // Robolectric's media player needs media info registered for a data source before it can
    // prepare it; this one is the SOS alarm sound.
    ShadowMediaPlayer.addMediaInfo(
      DataSource.toDataSource("android.resource://${app.packageName}/${R.raw.sl24_sos_alarm}"), ShadowMediaPlayer.MediaInfo(1000, 0),
    )
  }

  @After fun tearDown() {
    // Only tests that call startService create the service, hence the guard.
    if (::service.isInitialized) service.onDestroy()
    mesh.close()
  }

  /**
   * Reads a private field by name through reflection, so renaming that field in the service breaks
   * these tests.
   */
  private fun <T> field(o: Any, name: String): T = o.javaClass.getDeclaredField(name).apply { isAccessible = true }.get(o) as T

  private val meshLooper: Looper get() = field<HandlerThread>(service, "thread").looper

  /**
   * The mesh looper runs first, then the main looper, so whatever the mesh thread posts to the
   * main thread is also run.
   */
  private fun idle() {
    shadowOf(meshLooper).idle()
    shadowOf(Looper.getMainLooper()).idle()
  }

  private val scanner: BluetoothLeScanner get() = (app.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager).adapter.bluetoothLeScanner

  /** Android starting the service that meshConfigure asked for. */
  private fun startService() {
    // meshConfigure must already have asked to start the service. Robolectric only records that
    // intent, so buildService creates the service and delivers one start command.
    assertEquals(MeshService::class.java.name, shadowOf(app).nextStartedService.component!!.className)
    service = Robolectric.buildService(MeshService::class.java).create().startCommand(0, 1).get()
    idle()
  }

  /** The peer's phone: its keys, its packets and its side of the framing. */
  private inner class PeerPhone {
    val id = Bytes.unhex(mesh.peerCreds.getString("deviceId"))!!
    val uplinkKey: ByteArray = Base64.getDecoder().decode(mesh.peerCreds.getString("uplinkKey"))
    /**
     * The fixture made a single circle, so the first circle's first epoch key is the one this
     * phone and the peer share.
     */
    val circleKey: ByteArray = Base64.getDecoder().decode(
      mesh.server.directory().getJSONArray("circles").getJSONObject(0).getJSONArray("epochs").getJSONObject(0).getString("key"),
    )
    /**
     * seq grows with every sealed packet and msgId with every framed message, so two packets with
     * the same body are still distinct.
     */
    private var seq = 1L
    private var msgId = 1
    val received = ArrayList<MeshMessage>()
    val reassembler = Reassembler { TestSupport.now() }
    val nowS get() = TestSupport.now() / 1000

    /**
     * Scope 2 is sealed with the circle key and any other scope with the uplink key. Each packet
     * is signed by the fixture's peer key and stamped with the current time in seconds.
     */
    fun packet(type: Int, scope: Int, plain: ByteArray, flags: Int = 0): ByteArray = Packets.seal(
      type, flags, scope, if (scope == 2) 1 else 1, if (scope == 2) circleKey else uplinkKey, id, seq++, nowS, plain, mesh.peer,
    )!!.encode()

    val loc = LocPlain.fromFix(52.51, 13.39, 8.0, null, null, 55.0, false, false, false)

    /**
     * The hello carries the circle tag for the current 900 s bucket, which is what lets this phone
     * match the peer to the circle.
     */
    fun hello() = MeshMessage.hello(Hello(0, listOf(Tags.circleTag(circleKey, nowS))))

    fun frames(m: MeshMessage, mtu: Int): List<ByteArray> = Frames.split(msgId++, m.encode(), mtu)!!

    /**
     * A message is only added once its last frame completes it.
     */
    fun take(frame: ByteArray) {
      reassembler.feed(frame)?.let { received.add(MeshMessage.decode(it)!!) }
    }
  }

  private fun scanResult(eph: Long, flags: Int = 0): ScanResult {
    // The service data is one flags byte, then the circle tag for now, then a 32-bit ephemeral id.
    val data = Bytes.concat(Bytes.u8(flags), Tags.circleTag(PeerPhone().circleKey, TestSupport.now() / 1000), Bytes.u32(eph))
    // BLE carries 128-bit UUIDs least significant byte first, and writing the low half and then
    // the high half little-endian gives that byte order.
    val uuid = java.nio.ByteBuffer.allocate(16).order(java.nio.ByteOrder.LITTLE_ENDIAN)
      .putLong(Mesh.SERVICE_UUID.leastSignificantBits).putLong(Mesh.SERVICE_UUID.mostSignificantBits).array()
    // The AD length counts the type byte, the 16 UUID bytes and the data; 0x21 is the Bluetooth AD
    // type for 128-bit UUID service data.
    val record = ScanRecord.parseFromBytes(Bytes.concat(byteArrayOf((1 + 16 + data.size).toByte(), 0x21), uuid, data))
    @Suppress("DEPRECATION")
    return ScanResult(peerDevice, record, -60, 0L)
  }

  @Test fun serviceAdvertisesScansAndServesAsResponder() {
    // Offline at first, so the queued fix is not uploaded before the session starts.
    mesh.setUp(online = false)
    TestSupport.call("meshEnqueueFix", mapOf("lat" to 52.5, "lng" to 13.4, "capturedAt" to TestSupport.now().toDouble(),
      "circles" to listOf(mapOf("circleId" to mesh.circle, "sharing" to "precise"))))
    TestSupport.drainMesh()
    startService()
    assertNotNull(shadowOf(service).lastForegroundNotification)
    // The service keeps its GattServer wrapper in gattServer, and that wrapper keeps the platform
    // server in server.
    val server: BluetoothGattServer = field(field<Any>(service, "gattServer"), "server")
    val gattService = server.getService(Mesh.SERVICE_UUID)
    val inbox = gattService.getCharacteristic(Mesh.INBOX_UUID)
    val cccd = gattService.getCharacteristic(Mesh.OUTBOX_UUID).getDescriptor(Mesh.CCCD_UUID)
    val advertiser = (app.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager).adapter.bluetoothLeAdvertiser
    assertTrue(shadowOf(advertiser).advertisementRequestCount > 0)
    val advert = MeshEngine.advert()
    val peer = PeerPhone()
    // The advert's tag is computed from the same key and time as the peer's, so both phones see
    // the same circle.
    assertTrue(Bytes.equal(Tags.circleTag(peer.circleKey, peer.nowS), advert.circleTag))
    assertEquals(1, shadowOf(scanner).scanCallbacks.size)

    // The peer's advert is heard; its ephemeral id is the lower one, so it opens the link.
    shadowOf(scanner).scanCallbacks.single().onScanResult(ScanSettingsCallbackType, scanResult(0L))
    // Going online now lets the service forward the peer's uplink-scope packet to the relay server
    // during the session.
    mesh.online(true)
    idle()

    // The radio: notifications the app sends reach the peer, and each is confirmed as sent.
    val callback = shadowOf(server).gattServerCallback
    val sent = ArrayList<ByteArray>()
    val gatt = Class.forName("android.bluetooth.IBluetoothGatt")
    // The server's hidden mService is swapped for a proxy that records the value passed as
    // argument 4 of sendNotification and returns 0 for that call, and null for any other call;
    // mServerIf is then set to 1.
    BluetoothGattServer::class.java.getDeclaredField("mService").apply { isAccessible = true }.set(server,
      Proxy.newProxyInstance(gatt.classLoader, arrayOf(gatt)) { _, method, args ->
        if (method.name == "sendNotification") { sent.add(args[4] as ByteArray); 0 } else null
      })
    BluetoothGattServer::class.java.getDeclaredField("mServerIf").apply { isAccessible = true }.setInt(server, 1)
    // Each captured notification goes to the peer and is confirmed with onNotificationSent before
    // the next idle. The loop returns once the peer holds a kind-4 message, otherwise it sleeps 20
    // ms per round, for at most 100 rounds.
    fun exchange() {
      repeat(100) {
        idle()
        while (sent.isNotEmpty()) {
          peer.take(sent.removeAt(0))
          callback.onNotificationSent(peerDevice, BluetoothGatt.GATT_SUCCESS)
          idle()
        }
        if (peer.received.any { it.kind == 4 }) return
        Thread.sleep(20)
      }
    }
    // Each frame, sized for MTU 185, arrives as an inbox write request that needs a response, and
    // the loopers are drained after each one.
    fun write(m: MeshMessage) = peer.frames(m, 185).forEach {
      callback.onCharacteristicWriteRequest(peerDevice, 1, inbox, false, true, 0, it)
      idle()
    }

    // The MTU and the notification subscription on the outbox descriptor come before the hello, as
    // a connecting phone would send them.
    callback.onMtuChanged(peerDevice, 185)
    callback.onDescriptorWriteRequest(peerDevice, 1, cccd, false, true, 0, BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)
    write(peer.hello())
    exchange()
    // Up to this point the service has sent exactly one message, of kind 1, in answer to the
    // hello.
    assertEquals(1, peer.received.single().kind)

    write(MeshMessage.device(peer.packet(1, 2, peer.loc.encode())))
    val sos = SosPlain(peer.loc, peer.nowS, 0).encode()
    // The same SOS body is sealed twice with different sequence numbers; the assertions below
    // expect just one onMeshSos event.
    write(MeshMessage.device(peer.packet(2, 2, sos, flags = 1)))
    write(MeshMessage.device(peer.packet(2, 2, sos, flags = 1)))
    // A scope-1 location is sealed with the peer's uplink key, and the relay server's lastLocation
    // later shows it arrived.
    write(MeshMessage.device(peer.packet(1, 1, peer.loc.encode())))
    write(MeshMessage.end())
    exchange()
    // The next duty-cycle tick publishes the peer list.
    mesh.advance(java.time.Duration.ofSeconds(5))
    idle()

    val ana = (TestSupport.call("meshGetPeers") as List<*>).map { it as Map<*, *> }.single { it["userId"] == mesh.peerUser }
    assertEquals(52.51, (ana["location"] as Map<*, *>)["lat"] as Double, 1e-9)
    assertTrue(TestSupport.events("onMeshPeers").any { e -> (e["peers"] as List<*>).any { (it as Map<*, *>)["userId"] == mesh.peerUser } })
    // Exactly one SOS event although two SOS packets came in.
    assertEquals("Ana", TestSupport.events("onMeshSos").single()["displayName"])
    assertEquals(true, TestSupport.call("isSosAlarmPlaying"))
    assertTrue(shadowOf(app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).allNotifications.any {
      shadowOf(it).contentTitle == "SOS nearby"
    })
    assertEquals(52_510_000, mesh.server.lastLocation(Bytes.hex(peer.id))!!.loc.latE6)

    val kinds = peer.received.map { it.kind }
    // distinct keeps the order in which each kind first appeared: hello, then an acknowledgement,
    // then device packets, then end.
    assertEquals(listOf(1, 3, 2, 4), kinds.distinct())
    // The first kind-3 body is a server packet of type 32 addressed to the peer's device id.
    val ack = ServerPacket.decode(peer.received.first { it.kind == 3 }.body)!!
    assertEquals(32, ack.type)
    assertEquals(Bytes.hex(peer.id), ack.targetHex)
    // Among the device packets handed to the peer, exactly one has circle scope, and it is this
    // phone's own fix: 52.5 decodes to 52_500_000.
    val own = peer.received.filter { it.kind == 2 }.map { DevicePacket.decode(it.body)!! }.single { it.scope == 2 }
    assertEquals(LocPlain.decode(Packets.open(own, peer.circleKey)!!)!!.latE6, 52_500_000)
  }

  @Test fun advertThatWantsASessionMakesThisPhoneTheInitiator() {
    mesh.setUp(online = false)
    startService()
    val peer = PeerPhone()
    // 0xFFFFFFFF is the largest 32-bit ephemeral id, the opposite end from the first test's 0, and
    // here this phone is the one that connects out.
    shadowOf(scanner).scanCallbacks.single().onScanResult(ScanSettingsCallbackType, scanResult(0xFFFFFFFFL))
    idle()
    // Handling the scan result made this phone open exactly one GATT connection to the peer.
    val gatt = shadowOf(peerDevice).bluetoothGatts.single()

    // The peer's GATT table, and the peer answering as responder.
    val remote = BluetoothGattService(Mesh.SERVICE_UUID, BluetoothGattService.SERVICE_TYPE_PRIMARY)
    val inbox = BluetoothGattCharacteristic(Mesh.INBOX_UUID, BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE)
    val outbox = BluetoothGattCharacteristic(Mesh.OUTBOX_UUID, BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0)
    outbox.addDescriptor(BluetoothGattDescriptor(Mesh.CCCD_UUID, BluetoothGattDescriptor.PERMISSION_WRITE))
    remote.addCharacteristic(inbox)
    remote.addCharacteristic(outbox)
    shadowOf(gatt).addDiscoverableService(remote)
    shadowOf(gatt).allowCharacteristicNotification(outbox)
    val callback = shadowOf(gatt).gattCallback
    // The peer's replies are framed for MTU 517 and delivered as outbox notifications.
    fun answer(m: MeshMessage) = peer.frames(m, 517).forEach { callback.onCharacteristicChanged(gatt, outbox, it) }

    callback.onConnectionStateChange(gatt, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED)
    var last: ByteArray? = null
    // Runs one mesh-looper task at a time. A new write, spotted by identity against the previous
    // array, is fed to the peer, which answers a hello with a hello and an end with an end. Once
    // the connection is closed, the remaining iterations do nothing.
    repeat(500) {
      if (shadowOf(gatt).isClosed) return@repeat
      shadowOf(meshLooper).runOneTask()
      val written = shadowOf(gatt).latestWrittenBytes
      if (written != null && written !== last) {
        last = written
        val before = peer.received.size
        peer.take(written)
        when (peer.received.takeIf { it.size > before }?.last()?.kind) {
          1 -> answer(peer.hello())
          4 -> answer(MeshMessage.end())
        }
      }
    }
    assertTrue(shadowOf(gatt).isClosed)
    assertEquals(1, peer.received.first().kind)
    assertEquals(4, peer.received.last().kind)
    // clients is empty after the close, so the finished session left no connection entry behind.
    assertTrue(field<Map<*, *>>(service, "clients").isEmpty())
  }

  @Test fun onlineAndIdleTheServiceStopsForTheBackgroundScan() {
    mesh.setUp(online = false)
    startService()
    // Going online after the start lets the next duty-cycle tick, within the 5 s advance, find
    // nothing to carry over BLE.
    mesh.online(true)
    mesh.advance(java.time.Duration.ofSeconds(5))
    idle()
    assertTrue(shadowOf(service).isStoppedBySelf)
    // A scan that delivers results through a PendingIntent stays registered after the service
    // stops.
    assertNotNull(shadowOf(scanner).activeScans.single().pendingIntent())
  }

  @Test fun backgroundScanFeedsTheEngineAndStartsTheService() {
    mesh.setUp()
    val scan = shadowOf(scanner).activeScans.single().pendingIntent()!!
    // setUp ran online, and this test expects no service start yet, only the PendingIntent scan.
    assertEquals(null, shadowOf(app).nextStartedService)
    // Sends a batch of scan results through the PendingIntent, the way the system hands over
    // background scan results.
    scan.send(app, 0, Intent().putParcelableArrayListExtra(BluetoothLeScanner.EXTRA_LIST_SCAN_RESULT, arrayListOf(scanResult(7L))))
    shadowOf(Looper.getMainLooper()).idle()
    val heard = (TestSupport.call("meshGetPeers") as List<*>).map { it as Map<*, *> }.single()
    // The advert's tag is matched to the fixture's circle.
    assertEquals(listOf(mesh.circle), heard["circleIds"])
    assertEquals(MeshService::class.java.name, shadowOf(app).nextStartedService.component!!.className)
    // The peer's SOS bit comes and goes with its adverts.
    for (sos in listOf(true, false)) {
      // Flag bit 8 marks SOS in the advert.
      scan.send(app, 0, Intent().putParcelableArrayListExtra(BluetoothLeScanner.EXTRA_LIST_SCAN_RESULT, arrayListOf(scanResult(7L, if (sos) 8 else 0))))
      shadowOf(Looper.getMainLooper()).idle()
      assertEquals(sos, (TestSupport.call("meshGetPeers") as List<*>).map { it as Map<*, *> }.single()["sos"])
    }
  }

  @Test fun unknownForgedOrRepeatedPacketsChangeNothing() {
    mesh.setUp()
    val peer = PeerPhone()
    val stranger = MeshFixture.Peer()
    // An engine session is built directly, without the service, so packets go straight to
    // MeshEngine.receive.
    val session = MeshEngine.newSession(false, peerDevice.address, null)
    MeshEngine.receive(session, peer.hello())
    fun receive(bytes: ByteArray) = MeshEngine.receive(session, MeshMessage.device(bytes))
    val good = peer.packet(1, 2, peer.loc.encode())
    // Adding 1 to the last byte breaks the signature or the seal.
    val forged = good.copyOf().also { it[it.size - 1] = (it[it.size - 1] + 1).toByte() }
    // Sealed with the real circle key, but under a device id the server never registered and
    // signed by a key it does not know.
    val unknown = Packets.seal(1, 0, 2, 1, peer.circleKey, Bytes.unhex("0102030405060708")!!, 9, peer.nowS, peer.loc.encode(), stranger)!!.encode()
    receive(forged)
    receive(unknown)
    assertEquals(emptyList<Any>(), TestSupport.call("meshGetPeers"))
    receive(good)
    assertEquals(1, (TestSupport.call("meshGetPeers") as List<*>).size)
    val carried = mesh.state()["carriedCount"]
    receive(good)
    // carriedCount does not change on the second copy, so a repeated packet is not counted again.
    assertEquals(carried, mesh.state()["carriedCount"])
  }

  private val ScanSettingsCallbackType = android.bluetooth.le.ScanSettings.CALLBACK_TYPE_ALL_MATCHES
}
