/*
 * Sets up a simulated phone for mesh tests using Robolectric shadows: Bluetooth LE, permissions
 * and battery, a network state the test can switch, and an in-process relay server holding this
 * phone's user, a peer user and one shared circle. setUp calls bluetooth and online first. It then
 * asks the module for its public key so that key can be registered on the server, and hands
 * credentials, the directory and the config to the module through the same calls JS makes. json
 * turns server JSON into the Map, List and Double shapes those calls expect. advance and
 * runWatchdog drive the main looper and the WorkManager test driver, and close shuts the server.
 */
package com.alvelio.app

import android.bluetooth.BluetoothManager
import android.content.Context
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.BatteryManager
import android.os.Looper
import androidx.work.WorkManager
import androidx.work.testing.WorkManagerTestInitHelper
import expo.modules.safelifenative.mesh.Bytes
import expo.modules.safelifenative.mesh.DeviceSigner
import expo.modules.safelifenative.mesh.MeshEnv
import java.security.KeyPairGenerator
import java.security.Signature
import java.security.spec.ECGenParameterSpec
import java.time.Duration
import java.util.UUID
import org.json.JSONObject
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities
import relay.RelayServer

/** This phone with Bluetooth and the network as a test sets them, its owner and a circle on the relay server. */
class MeshFixture : AutoCloseable {
  val app = TestSupport.app
  /**
   * Each fixture starts its own relay server, so a fixture has to be closed, either by use or in
   * tearDown.
   */
  val server = RelayServer()
  val me = UUID.randomUUID().toString()
  val peerUser = UUID.randomUUID().toString()

  /** Another phone's device key, as its keystore would hold it. */
  class Peer : DeviceSigner {
    // A P-256 key pair made fresh for each Peer; for an EC public key, encoded is the X.509
    // SubjectPublicKeyInfo form, which is what the server registers.
    private val keys = KeyPairGenerator.getInstance("EC").apply { initialize(ECGenParameterSpec("secp256r1")) }.generateKeyPair()
    override fun publicSpki(): ByteArray = keys.public.encoded
    // SHA256withECDSA in the JDK yields an ASN.1 DER signature over the SHA-256 digest of data.
    override fun signDer(data: ByteArray): ByteArray = Signature.getInstance("SHA256withECDSA").run {
      initSign(keys.private)
      update(data)
      sign()
    }
  }

  val peer = Peer()
  /**
   * creds, peerCreds and circle are assigned only in setUp, so reading them before it throws
   * UninitializedPropertyAccessException.
   */
  lateinit var creds: JSONObject
  lateinit var peerCreds: JSONObject
  lateinit var circle: String

  /**
   * Declares BLE hardware, turns the adapter on or off, grants the permissions
   * MeshEnv.requiredPermissions lists and pins the battery capacity at 80 percent.
   */
  fun bluetooth(on: Boolean = true) {
    shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true)
    shadowOf((app.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager).adapter).setEnabled(on)
    shadowOf(app).grantPermissions(*MeshEnv.requiredPermissions())
    (app.getSystemService(Context.BATTERY_SERVICE) as BatteryManager).let { shadowOf(it).setIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY, 80) }
  }

  /**
   * Online sets internet, validated and not-metered on the active network; offline sets an empty
   * capability set. Either way, MeshEnv is then told through invalidateNetwork.
   */
  fun online(on: Boolean) {
    val cm = app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    val caps = ShadowNetworkCapabilities.newInstance()
    if (on) {
      for (c in listOf(NetworkCapabilities.NET_CAPABILITY_INTERNET, NetworkCapabilities.NET_CAPABILITY_VALIDATED, NetworkCapabilities.NET_CAPABILITY_NOT_METERED)) {
        shadowOf(caps).addCapability(c)
      }
    }
    shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, caps)
    MeshEnv.invalidateNetwork()
  }

  /** This phone registered, in a circle with the peer, and the mesh on as JS sets it up. */
  fun setUp(config: Map<String, Any?> = mapOf("bridgeMode" to "circles"), online: Boolean = true) {
    bluetooth()
    online(online)
    // The promise value is the device key as hex, and unhex gives back the SPKI bytes to register.
    val key = TestSupport.call("meshGetPublicKey") as expo.modules.kotlin.JsPromise
    val spki = Bytes.unhex(key.value as String)!!
    creds = server.register(spki, me, "Me")
    peerCreds = server.register(peer.publicSpki(), peerUser, "Ana")
    circle = server.createCircle(listOf(me, peerUser))
    TestSupport.call("meshSetCredentials", json(creds))
    TestSupport.call("meshSetDirectory", json(server.directory()))
    // Entries in config come after enabled and apiBase, and Map plus keeps the right-hand value,
    // so a caller can override either one.
    TestSupport.call("meshConfigure", mapOf("enabled" to true, "apiBase" to server.apiBase) + config)
  }

  /** A JSON object as JS hands it over: objects as Map, arrays as List, numbers as Double. */
  fun json(o: Any?): Any? = when (o) {
    is JSONObject -> o.keys().asSequence().associateWith { json(o.get(it)) }
    is org.json.JSONArray -> (0 until o.length()).map { json(o.get(it)) }
    is Number -> o.toDouble()
    // JSONObject.NULL is org.json's marker for JSON null, and it maps to Kotlin null.
    JSONObject.NULL -> null
    else -> o
  }

  /**
   * Runs the main-looper tasks that fall due within d, moving the shadow clock forward by d.
   */
  fun advance(d: Duration) {
    shadowOf(Looper.getMainLooper()).idleFor(d)
  }

  /** One periodic run of the mesh watchdog, as WorkManager starts it. */
  fun runWatchdog() {
    // The last WorkInfo under the unique name is the current periodic run. Marking its period
    // delay as met lets the test driver run it, and idling the main looper runs whatever it
    // posted.
    val id = WorkManager.getInstance(app).getWorkInfosForUniqueWork("sl24-mesh-watchdog").get().last().id
    WorkManagerTestInitHelper.getTestDriver(app)!!.setPeriodDelayMet(id)
    shadowOf(Looper.getMainLooper()).idle()
  }

  @Suppress("UNCHECKED_CAST")
  fun state(): Map<String, Any?> = TestSupport.call("meshGetState") as Map<String, Any?>

  override fun close() = server.close()
}
