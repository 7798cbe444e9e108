// Replacement for the mesh relay server (see README), on 127.0.0.1 at a port of its own. It issues
// credentials for a device's public key, keeps circles with epoch keys and members (the directory
// JS hands to meshSetDirectory), and takes uploads as Uplink sends them: it checks the relay token,
// verifies and opens each device packet, keeps each device's last location and SOS, and answers
// with a status per packet, a signed ack per origin and, for a member's snapshot request, the
// circle's sealed snapshot. It uses the app's own packet classes.
package relay

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import expo.modules.safelifenative.mesh.AckBody
import expo.modules.safelifenative.mesh.Aead
import expo.modules.safelifenative.mesh.Bytes
import expo.modules.safelifenative.mesh.DevicePacket
import expo.modules.safelifenative.mesh.Ecdsa
import expo.modules.safelifenative.mesh.LocPlain
import expo.modules.safelifenative.mesh.Packets
import expo.modules.safelifenative.mesh.ServerPacket
import expo.modules.safelifenative.mesh.SnapshotBody
import expo.modules.safelifenative.mesh.SnapshotRequestPlain
import expo.modules.safelifenative.mesh.SosPlain
import expo.modules.safelifenative.mesh.Tags
import java.net.InetSocketAddress
import java.security.KeyPairGenerator
import java.security.SecureRandom
import java.security.Signature
import java.security.spec.ECGenParameterSpec
import java.time.Instant
import java.util.Base64
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

class RelayServer : AutoCloseable {
  class Device(val id: ByteArray, val spki: ByteArray, val uplinkKey: ByteArray, val userId: String, val displayName: String)

  class Circle(val id: String, val key: ByteArray, val epoch: Int, val members: MutableList<String>)

  /** A device's last location packet, as opened: the body, its capture time (s) and whether it came through a relay. */
  class Seen(val loc: LocPlain, val capturedAt: Long, val viaMesh: Boolean)

  private val random = SecureRandom()
  private val signing = KeyPairGenerator.getInstance("EC").apply { initialize(ECGenParameterSpec("secp256r1")) }.generateKeyPair()
  private val devices = LinkedHashMap<String, Device>()
  private val tokens = HashMap<String, String>()
  private val circles = LinkedHashMap<String, Circle>()
  private val seen = HashSet<String>()
  private val locations = HashMap<String, Seen>()
  private val sos = HashMap<String, SosPlain>()
  private val http = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)

  val apiBase: String

  init {
    http.createContext("/mesh/uplink") { ex -> ex.use { upload(it) } }
    http.start()
    apiBase = "http://127.0.0.1:${http.address.port}"
  }

  override fun close() = http.stop(0)

  private fun b64(b: ByteArray): String = Base64.getEncoder().encodeToString(b)

  private fun bytes(n: Int) = ByteArray(n).also { random.nextBytes(it) }

  /** Registers a device key for a user; the answer is the credentials JSON meshSetCredentials takes. */
  @Synchronized
  fun register(spki: ByteArray, userId: String, displayName: String): JSONObject {
    val device = Device(bytes(8), spki, bytes(32), userId, displayName)
    val token = Bytes.hex(bytes(16))
    devices[Bytes.hex(device.id)] = device
    tokens[token] = Bytes.hex(device.id)
    return JSONObject()
      .put("deviceId", Bytes.hex(device.id))
      .put("uplinkKey", b64(device.uplinkKey))
      .put("uplinkEpoch", UPLINK_EPOCH)
      .put("serverKeys", JSONArray().put(JSONObject().put("publicKey", b64(signing.public.encoded))))
      .put("relayToken", token)
      .put("relayTokenExpiresAt", Instant.ofEpochSecond(System.currentTimeMillis() / 1000 + 86_400).toString())
  }

  /** A new circle of these users, with one epoch key. */
  @Synchronized
  fun createCircle(userIds: List<String>): String {
    val id = UUID.randomUUID().toString()
    circles[id] = Circle(id, bytes(32), 1, userIds.toMutableList())
    return id
  }

  /** The circles, their epoch keys and members' devices, as JS hands them to meshSetDirectory. */
  @Synchronized
  fun directory(): JSONObject = JSONObject().put("circles", JSONArray(circles.values.map { c ->
    JSONObject()
      .put("circleId", c.id)
      .put("epochs", JSONArray().put(JSONObject().put("epoch", c.epoch).put("key", b64(c.key))))
      .put("members", JSONArray(c.members.map { user ->
        val own = devices.values.filter { it.userId == user }
        JSONObject()
          .put("userId", user)
          .put("displayName", own.firstOrNull()?.displayName ?: "")
          .put("devices", JSONArray(own.map { JSONObject().put("deviceId", Bytes.hex(it.id)).put("publicKey", b64(it.spki)) }))
      }))
  }))

  @Synchronized
  fun lastLocation(deviceHex: String): Seen? = locations[deviceHex]

  @Synchronized
  fun sosOf(deviceHex: String): SosPlain? = sos[deviceHex]

  private fun upload(ex: HttpExchange) {
    val token = ex.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")
    val answer = synchronized(this) {
      if (ex.requestMethod != "POST" || tokens[token] == null) null
      else {
        val packets = JSONObject(String(ex.requestBody.readBytes(), Charsets.UTF_8)).getJSONArray("packets")
        val acks = LinkedHashMap<String, MutableList<Long>>()
        val replies = JSONArray()
        val statuses = JSONArray((0 until packets.length()).map { i ->
          val raw = Base64.getDecoder().decode(packets.getString(i))
          val (status, p) = accept(raw, replies)
          if (p != null && (status == "accepted" || status == "duplicate")) acks.getOrPut(p.originHex) { ArrayList() }.add(p.seq)
          status
        })
        for ((origin, seqs) in acks) {
          for (run in seqs.chunked(64)) replies.put(b64(serverPacket(32, 0, 0, ByteArray(8), Bytes.unhex(origin)!!, AckBody(run).encode(), null)))
        }
        JSONObject().put("statuses", statuses).put("replies", replies)
      }
    }
    val body = (answer ?: JSONObject().put("error", "unauthorized")).toString().toByteArray()
    ex.sendResponseHeaders(if (answer == null) 401 else 200, body.size.toLong())
    ex.responseBody.use { it.write(body) }
  }

  /** The status of one device packet and the packet, once decoded. */
  private fun accept(raw: ByteArray, replies: JSONArray): Pair<String, DevicePacket?> {
    val p = DevicePacket.decode(raw) ?: return "invalid" to null
    val device = devices[p.originHex] ?: return "unknown_device" to p
    if (!Packets.verifyDevice(p, device.spki)) return "bad_signature" to p
    val plain = (if (p.scope == 1) Packets.open(p, device.uplinkKey) else null) ?: return "invalid" to p
    if (!seen.add("${p.originHex}:${p.seq}")) return "duplicate" to p
    when (p.type) {
      1 -> {
        val loc = LocPlain.decode(plain) ?: return "invalid" to p
        val last = locations[p.originHex]
        if (last == null || last.capturedAt <= p.capturedAt) locations[p.originHex] = Seen(loc, p.capturedAt, p.hop > 0)
      }
      2 -> sos[p.originHex] = SosPlain.decode(plain) ?: return "invalid" to p
      3 -> {
        val req = SnapshotRequestPlain.decode(plain) ?: return "invalid" to p
        val circle = circles[Bytes.uuidString(req.circleId)]
        if (circle == null || device.userId !in circle.members) return "not_member" to p
        replies.put(b64(snapshot(circle, device.id)))
      }
    }
    return "accepted" to p
  }

  private fun snapshot(c: Circle, target: ByteArray): ByteArray {
    val entries = c.members.map { user ->
      val ids = devices.values.filter { it.userId == user }.map { Bytes.hex(it.id) }
      val last = ids.mapNotNull { locations[it] }.maxByOrNull { it.capturedAt }
      val loc = last?.loc
      SnapshotBody.Entry(
        Bytes.uuidBytes(user) ?: ByteArray(16), last != null, loc?.approximate == true, false,
        ids.any { sos.containsKey(it) }, last?.viaMesh == true, loc?.latE6 ?: 0, loc?.lngE6 ?: 0,
        loc?.accuracyM ?: 0, last?.capturedAt ?: 0, loc?.battery ?: LocPlain.UNKNOWN,
      )
    }
    val body = SnapshotBody(Bytes.uuidBytes(c.id)!!, System.currentTimeMillis() / 1000, entries).encode()
    return serverPacket(33, 2, c.epoch, null, target, body, c.key)
  }

  /** A signed server packet; with a key the body is sealed under it and the tag is the circle's. */
  private fun serverPacket(type: Int, scope: Int, epoch: Int, tag: ByteArray?, target: ByteArray, plain: ByteArray, key: ByteArray?): ByteArray {
    val issuedAt = System.currentTimeMillis() / 1000
    val nonce = bytes(12)
    val circleTag = tag ?: Tags.circleTag(key!!, issuedAt)
    val size = if (key == null) plain.size else plain.size + 16
    val header = ServerPacket(type, scope, epoch, circleTag, target, issuedAt, nonce, ByteArray(size), ByteArray(0)).header()
    val body = if (key == null) plain else Aead.seal(key, nonce, plain, header)
    val der = Signature.getInstance("SHA256withECDSA").run {
      initSign(signing.private)
      update(Bytes.concat(header, body))
      sign()
    }
    return Bytes.concat(header, body, Ecdsa.derToRaw(der)!!)
  }

  companion object {
    const val UPLINK_EPOCH = 1
  }
}
