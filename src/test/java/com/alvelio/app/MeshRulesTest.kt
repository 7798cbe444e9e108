/*
 * Unit tests for the mesh module's pure rules: packet body codecs and their limits, checks on JS
 * inputs, circle tags tied to a 900 s bucket, uplink batching and posting, BLE framing and
 * reassembly, scan throttling and the eligibility decisions. Most tests call the codec and rule
 * objects directly. Only the scan test uses MeshFixture, and only to switch Bluetooth on. The
 * uplink test runs a RelayServer of its own.
 */
package com.alvelio.app

import android.bluetooth.BluetoothManager
import android.content.Context
import android.os.Handler
import android.os.Looper
import expo.modules.safelifenative.mesh.BleScanner
import expo.modules.safelifenative.mesh.Bytes
import expo.modules.safelifenative.mesh.DirCircle
import expo.modules.safelifenative.mesh.DirEpoch
import expo.modules.safelifenative.mesh.Directory
import expo.modules.safelifenative.mesh.Eligibility
import expo.modules.safelifenative.mesh.Frames
import expo.modules.safelifenative.mesh.Inbound
import expo.modules.safelifenative.mesh.LocPlain
import expo.modules.safelifenative.mesh.MeshBridge
import expo.modules.safelifenative.mesh.MeshConfig
import expo.modules.safelifenative.mesh.MeshMessage
import expo.modules.safelifenative.mesh.Reassembler
import expo.modules.safelifenative.mesh.ScanMode
import expo.modules.safelifenative.mesh.SnapshotBody
import expo.modules.safelifenative.mesh.SnapshotRequestPlain
import expo.modules.safelifenative.mesh.SosPlain
import expo.modules.safelifenative.mesh.Tags
import expo.modules.safelifenative.mesh.Uplink
import java.net.ServerSocket
import java.time.Duration
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import relay.RelayServer

@RunWith(RobolectricTestRunner::class)
class MeshRulesTest {
  /**
   * The accuracy of 70000 m is above 0xFFFF, and the round trip below expects that field back as
   * 0xFFFF; the null battery comes back as 255.
   */
  private val loc = LocPlain.fromFix(-33.868820, 151.209296, 70000.0, 3.2, 359.0, null, true, true, false)

  @Test fun packetBodiesRoundTrip() {
    val back = LocPlain.decode(loc.encode())!!
    assertEquals(LocPlain.SIZE, loc.encode().size)
    assertEquals(listOf(-33_868_820, 151_209_296, 0xFFFF, 6, 179, 255, 3), listOf(back.latE6, back.lngE6, back.accuracyM, back.speed, back.bearing, back.battery, back.flags))
    val coarse = loc.coarsened()
    // Coarsening rounds to 0.01 degree: -33.868820 becomes -33.87 and 151.209296 becomes 151.21,
    // while speed becomes UNKNOWN.
    assertEquals(listOf(-33_870_000, 151_210_000, LocPlain.UNKNOWN), listOf(coarse.latE6, coarse.lngE6, coarse.speed))
    assertTrue(coarse.approximate && !loc.approximate)
    // A 13-byte buffer does not decode, and decode answers null rather than throwing.
    assertNull(LocPlain.decode(ByteArray(13)))

    val sos = SosPlain.decode(SosPlain(loc, 1_800_000_000L, 1).encode())!!
    assertEquals(1_800_000_000L to 1, sos.startedAt to sos.code)
    val id = Bytes.uuidBytes("0f8fad5b-d9cb-469f-a165-70867728950e")!!
    val req = SnapshotRequestPlain.decode(SnapshotRequestPlain(id, 42).encode())!!
    assertArrayEquals(id, req.circleId)
    // One entry encoded twice shows that a snapshot keeps its entry count and each entry's flags,
    // signed coordinates and battery.
    val entry = SnapshotBody.Entry(id, true, false, false, true, true, 1, -2, 3, 4, 255)
    val snap = SnapshotBody.decode(SnapshotBody(id, 7, listOf(entry, entry)).encode())!!
    assertEquals(2, snap.entries.size)
    val e = snap.entries[1]
    assertEquals(listOf(true, false, false, true, true), listOf(e.hasLocation, e.approximate, e.paused, e.sosActive, e.viaMesh))
    assertEquals(listOf(1, -2, 3, 255), listOf(e.latE6, e.lngE6, e.accuracyM, e.battery))
    // Cutting the one-entry encoding to 52 bytes makes decode return null, so truncated snapshots
    // are refused.
    assertNull(SnapshotBody.decode(SnapshotBody(id, 7, listOf(entry)).encode().copyOf(52)))
    assertNull(MeshMessage.decode(byteArrayOf(5)))
  }

  @Test fun jsInputsAreCheckedAndDefaulted() {
    // A latitude of 91 is out of range, and fix returns null.
    assertNull(MeshBridge.fix(mapOf("lat" to 91.0, "lng" to 0.0)))
    // capturedAt is kept as milliseconds, so 1.7e9 becomes 1_700_000_000. A circle map with no
    // sharing defaults to precise, and the stray string "x" is skipped.
    val fix = MeshBridge.fix(mapOf("lat" to 1.0, "lng" to 2.0, "capturedAt" to 1.7e9, "circles" to listOf(mapOf("circleId" to "c"), "x")))!!
    assertEquals(1_700_000_000L, fix.capturedMs)
    assertEquals(listOf("c" to "precise"), fix.circles)
    // "everyone" is not an accepted bridgeMode, so the parsed config falls back to "off".
    val cfg = MeshConfig.fromJson(JSONObject().put("enabled", true).put("bridgeMode", "everyone"))
    assertEquals("off", cfg.bridgeMode)
    // toJson then fromJson then toJson gives the same text, so the config round-trips without
    // drift.
    assertEquals(cfg.toJson().toString(), MeshConfig.fromJson(cfg.toJson()).toJson().toString())
  }

  @Test fun circleTagsFollowTheKeyAndThe900SecondBucket() {
    val key = ByteArray(32) { it.toByte() }
    val t = 1_800_000_100L
    // t - 100 is 1_800_000_000, which is 2_000_000 × 900, so it starts a bucket; adding 899
    // reaches the bucket's last second, and the tag is unchanged.
    assertArrayEquals(Tags.circleTag(key, t), Tags.circleTag(key, t - 100 + 899))
    assertFalse(Bytes.equal(Tags.circleTag(key, t), Tags.circleTag(key, t + 900)))
    assertFalse(Bytes.equal(Tags.circleTag(key, t), Tags.circleTag(ByteArray(32), t)))
    val circle = DirCircle("0f8fad5b-d9cb-469f-a165-70867728950e", listOf(DirEpoch(1, key)), emptyList())
    val dir = Directory(listOf(circle))
    // At time t, a tag from the next bucket still matches the circle, but one two buckets ahead
    // does not.
    assertEquals(listOf(circle), dir.circlesForTag(Tags.circleTag(key, t + 900), t))
    assertEquals(emptyList<DirCircle>(), dir.circlesForTag(Tags.circleTag(key, t + 1800), t))
  }

  @Test fun uplinkBatchesInOrderAndReportsFailures() {
    // Seventy packets of 100 bytes, except index 40, which is exactly MAX_BYTES.
    val packets = List(70) { ByteArray(if (it == 40) Uplink.MAX_BYTES else 100) { _ -> it.toByte() } }
    val batches = Uplink.batches(packets)
    // The 40 packets before the large one make 32 plus 8, the large one travels alone, and the
    // other 29 form the last batch.
    assertEquals(listOf(32, 8, 1, 29), batches.map { it.size })
    assertEquals(packets, batches.flatten())

    // The port is bound and then released, so connecting to it is refused and post returns null.
    val closed = ServerSocket(0).use { it.localPort }
    assertNull(Uplink.post("http://127.0.0.1:$closed", "t", packets.take(1)))
    assertNull(Uplink.post("", "t", packets.take(1)))
    RelayServer().use { server ->
      val refused = Uplink.post(server.apiBase, "not-a-token", packets.take(2))!!
      assertEquals(401, refused.code)
      assertEquals(emptyList<String?>(), refused.statuses)
      val token = server.register(ByteArray(91), "u", "U").getString("relayToken")
      // With a valid token the server answers once per packet, in order; these raw byte arrays are
      // not sealed packets, so each one is invalid.
      assertEquals(listOf("invalid", "invalid"), Uplink.post(server.apiBase, token, packets.take(2))!!.statuses)
    }
  }

  @Test fun framesSplitToTheMtuAndReassembleInAnyOrder() {
    val message = ByteArray(100) { it.toByte() }
    // At MTU 23 each frame holds at most 20 bytes, which is the MTU minus the 3-byte ATT header,
    // and 100 bytes need 7 frames.
    val frames = Frames.split(7, message, 23)!!
    assertEquals(7, frames.size)
    assertTrue(frames.all { it.size <= 20 })
    // A 257-byte message at MTU 23 cannot be split, and split returns null.
    assertNull(Frames.split(1, ByteArray(257), 23))
    assertTrue(Frames.split(2, ByteArray(Frames.MAX_MESSAGE), 517)!!.all { it.size <= 512 })
    // The clock is fixed at 0, so nothing expires in this reassembler.
    val r = Reassembler { 0L }
    // Frames arrive in reverse order with the first one held back, and nothing completes until
    // that last missing frame arrives.
    frames.reversed().dropLast(1).forEach { assertNull(r.feed(it)) }
    assertArrayEquals(message, r.feed(frames.first()))
    // A repeated index drops the message; a stale partial is purged after 10 s.
    assertNull(r.feed(frames[0]))
    // The second copy of index 0 drops the partial message, so nothing is left in flight.
    assertNull(r.feed(frames[0]))
    assertEquals(0, r.inFlight)
    var now = 0L
    val timed = Reassembler { now }
    timed.feed(frames[0])
    // 10_001 ms is just past the 10 s limit, so feeding a frame of message 8 purges message 7's
    // partial and leaves only message 8 in flight.
    now = 10_001
    timed.feed(Frames.split(8, message, 23)!![0])
    assertEquals(1, timed.inFlight)
  }

  @Test fun throttledActiveScanRetriesOnOneTimerChain() {
    // The fixture only switches Bluetooth on here, and closing it stops its server straight away.
    MeshFixture().use { it.bluetooth() }
    val scanner = BleScanner(TestSupport.app, Handler(Looper.getMainLooper())) {}
    val radio = shadowOf((TestSupport.app.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager).adapter.bluetoothLeScanner)
    // Four starts within 30 s use up the throttle, so the fifth waits for it.
    listOf(ScanMode.IDLE, ScanMode.SOS, ScanMode.IDLE, ScanMode.SOS, ScanMode.ACTIVE).forEach { scanner.setMode(it) }
    assertEquals(0, radio.scanCallbacks.size)
    // After 33 s exactly one scan is registered, so the delayed retry started the radio once and
    // did not stack up starts.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(33))
    assertEquals(1, radio.scanCallbacks.size)
    scanner.stop()
  }

  @Test fun eligibilityDecidesUploadCarryAndWhoInitiates() {
    // The arguments are positional; the pairs below change one argument at a time, which pins each
    // boundary of the decision.
    assertEquals(Inbound.UPLOAD, Eligibility.inboundUplink(1, true, 1))
    assertEquals(Inbound.DROP, Eligibility.inboundUplink(1, false, 1))
    assertEquals(Inbound.UPLOAD, Eligibility.inboundUplink(3, false, 0))
    assertEquals(Inbound.CARRY, Eligibility.inboundUplink(0, true, 1))
    assertEquals(Inbound.DROP, Eligibility.inboundUplink(0, true, 0))
    assertTrue(Eligibility.wantsSession(8, false, 0, true, 10_001))
    assertFalse(Eligibility.wantsSession(0, false, 0, true, 59_000))
    assertTrue(Eligibility.wantsSession(0, true, 1, true, 30_001))
    assertTrue(Eligibility.shouldInitiate(0, true, 1, true, 9, 1, 0))
    // These two calls differ only in the last argument, and 0 gives false where 20_001 gives true.
    assertFalse(Eligibility.shouldInitiate(1, false, 4, true, 1, 9, 0))
    assertTrue(Eligibility.shouldInitiate(1, false, 4, true, 1, 9, 20_001))
    assertTrue(Eligibility.shouldInitiate(0, false, 0, true, 1, 9, 0))
  }
}
