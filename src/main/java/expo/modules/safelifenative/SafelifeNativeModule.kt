/*
 * Exposes the SafelifeNative Expo module to JavaScript and forwards each call to helper objects
 * for tracking intent, health flags, power settings, activity recognition, place geofences, the
 * SOS alarm and the mesh engine. Every call gets the application context through ctx, which throws
 * E_NO_CONTEXT when the React context is gone. The companion object keeps a weak handle to the
 * live module so that emit can push any of the declared events from outside the bridge. Permission
 * requests wrap the caller's promise so that a grant and a denial both resolve with the permission
 * state read again afterwards.
 */
package expo.modules.safelifenative

import android.Manifest
import android.content.Context
import expo.modules.interfaces.permissions.Permissions
import expo.modules.kotlin.Promise
import expo.modules.kotlin.exception.CodedException
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition
import expo.modules.safelifenative.mesh.MeshBridge
import expo.modules.safelifenative.mesh.MeshEngine
import expo.modules.safelifenative.mesh.MeshEnv
import expo.modules.safelifenative.mesh.MeshStore
import java.lang.ref.WeakReference
import org.json.JSONArray
import org.json.JSONObject

class SafelifeNativeModule : Module() {

  companion object {
    /**
     * Weak, so the companion never keeps a destroyed module alive; emit drops events once this is
     * null or cleared.
     */
    private var instance: WeakReference<SafelifeNativeModule>? = null
    /**
     * Set in OnCreate from the React context; it is null before then, or if that context had none.
     */
    var appCtx: Context? = null

    /**
     * Forwards to sendEvent on the registered module; with no live instance the event is discarded
     * and nothing is thrown.
     */
    fun emit(name: String, body: Map<String, Any?>) {
      instance?.get()?.sendEvent(name, body)
    }
  }

  /** Application context of the React context; throws if it is not available. */
  private val ctx: Context
    get() = appContext.reactContext?.applicationContext
      ?: throw CodedException("E_NO_CONTEXT", "React context is not available", null)

  override fun definition() = ModuleDefinition {
    Name("SafelifeNative")

    Events(
      "onActivityTransition",
      "onNativeSosTrigger",
      "onGeofenceTransition",
      "onMeshState",
      "onMeshPeers",
      "onMeshSnapshot",
      "onMeshSos",
      "onMeshAck",
    )

    OnCreate {
      instance = WeakReference(this@SafelifeNativeModule)
      appCtx = appContext.reactContext?.applicationContext
    }
    OnDestroy {
      // Clears the handle only if it still points at this module, so a newer module registered
      // before this one was destroyed keeps receiving events.
      if (instance?.get() === this@SafelifeNativeModule) instance = null
    }

    // Saves the intent first, then schedules or cancels the watchdog; turning tracking off also
    // removes the stopped notification.
    Function("setTrackingIntent") { enabled: Boolean, ownerId: String? ->
      Prefs.setIntent(ctx, enabled, ownerId)
      if (enabled) WatchdogWorker.schedule(ctx) else {
        WatchdogWorker.cancel(ctx)
        Notifier.clearStopped(ctx)
      }
    }

    Function("getTrackingIntent") {
      Prefs.intent(ctx)
    }

    Function("getHealthFlag") {
      Prefs.healthMap(ctx)
    }

    Function("clearHealthFlag") {
      Prefs.setHealth(ctx, "ok")
      Notifier.clearStopped(ctx)
    }

    AsyncFunction("runHealthCheck") {
      // Re-run the watchdog check now. Synchronous inside the async bridge.
      WatchdogWorker.check(ctx, false)
      // Read after the check, so the caller sees the flag that the check just wrote.
      Prefs.healthMap(ctx)
    }

    AsyncFunction("getPowerState") {
      PowerState.read(ctx)
    }

    AsyncFunction("openBatteryOptimizationSettings") {
      PowerState.openBatteryOptimizationSettings(ctx)
    }

    AsyncFunction("openOemAutostart") {
      PowerState.openOemAutostart(ctx)
    }

    AsyncFunction("openAppSettings") {
      PowerState.openAppSettings(ctx)
    }

    // ----- Activity recognition -----
    Function("hasActivityRecognitionPermission") {
      ActivityTransitions.hasPermission(ctx)
    }

    // Resolves true at once if the permission is already granted; a missing permissions module
    // rejects with E_NO_PERMISSIONS, unlike the mesh request, which resolves false.
    AsyncFunction("requestActivityRecognitionPermission") { promise: Promise ->
      if (ActivityTransitions.hasPermission(ctx)) {
        promise.resolve(true)
        return@AsyncFunction
      }
      val mgr = appContext.permissions
      if (mgr == null) {
        promise.reject(CodedException("E_NO_PERMISSIONS", "Permissions module is not available", null))
        return@AsyncFunction
      }
      Permissions.askForPermissionsWithPermissionsManager(
        mgr,
        object : Promise {
          override fun resolve(value: Any?) {
            promise.resolve(ActivityTransitions.hasPermission(ctx))
          }
          override fun reject(code: String, message: String?, cause: Throwable?) {
            // A denial resolves with the current grant state instead of rejecting.
            promise.resolve(ActivityTransitions.hasPermission(ctx))
          }
          override fun reject(exception: CodedException) {
            promise.resolve(ActivityTransitions.hasPermission(ctx))
          }
        },
        Manifest.permission.ACTIVITY_RECOGNITION,
      )
    }

    // The start callback passes true on success; a missing permission or a failed request becomes
    // E_ACTIVITY_TRANSITIONS.
    AsyncFunction("startActivityTransitions") { promise: Promise ->
      ActivityTransitions.start(ctx) { ok ->
        if (ok) promise.resolve(null)
        else promise.reject(CodedException("E_ACTIVITY_TRANSITIONS", "request failed", null))
      }
    }

    AsyncFunction("stopActivityTransitions") { promise: Promise ->
      ActivityTransitions.stop(ctx) {
        promise.resolve(null)
      }
    }

    Function("getLatestActivity") {
      Prefs.latestActivity(ctx)
    }

    // ----- Place geofences -----
    AsyncFunction("registerPlaceGeofences") { places: List<Map<String, Any?>>, promise: Promise ->
      if (!GeofenceManager.hasPermission(ctx)) {
        promise.reject(CodedException("E_PERMISSION", "Background location permission is required", null))
        return@AsyncFunction
      }
      // Persist the valid places (at most 95) before registering them.
      val arr = JSONArray()
      // The 95 cap is applied before the entries are checked, so invalid entries among the first
      // 95 lower the stored count: with 100 places and 3 bad ones in the first 95, 92 are kept.
      // Entries lacking a string id or numeric lat/lng are skipped; a missing radiusM becomes
      // 100.0.
      places.take(GeofenceManager.MAX).forEach { p ->
        val id = p["id"] as? String ?: return@forEach
        val lat = (p["lat"] as? Number)?.toDouble() ?: return@forEach
        val lng = (p["lng"] as? Number)?.toDouble() ?: return@forEach
        val radius = (p["radiusM"] as? Number)?.toDouble() ?: 100.0
        arr.put(JSONObject().put("id", id).put("lat", lat).put("lng", lng).put("radiusM", radius))
      }
      // Stored before registering, so the saved list remains even if registration then fails.
      Prefs.setPlaces(ctx, arr)
      // A SecurityException thrown during the call becomes E_PERMISSION; failures reported later
      // arrive through the failure callback instead.
      try {
        GeofenceManager.register(ctx, arr, { promise.resolve(null) }, { e -> promise.reject(e) })
      } catch (e: SecurityException) {
        promise.reject(CodedException("E_PERMISSION", e.message, e))
      }
    }

    AsyncFunction("clearPlaceGeofences") { promise: Promise ->
      GeofenceManager.clear(ctx) {
        promise.resolve(null)
      }
    }

    Function("getGeofenceEvents") {
      // Every stored event must hold placeId, transition and at; getString and getLong throw if a
      // key is missing.
      val arr = Prefs.geofenceEvents(ctx)
      (0 until arr.length()).map { i ->
        val o = arr.getJSONObject(i)
        mapOf(
          "placeId" to o.getString("placeId"),
          "transition" to o.getString("transition"),
          "at" to o.getLong("at"),
        )
      }
    }

    Function("clearGeofenceEvents") {
      Prefs.clearGeofenceEvents(ctx)
    }

    // ----- SOS in-app alarm -----
    AsyncFunction("startSosAlarm") { loop: Boolean, maxSeconds: Int ->
      AlarmPlayer.start(ctx, loop, maxSeconds)
    }

    AsyncFunction("stopSosAlarm") {
      AlarmPlayer.stop(ctx)
    }

    Function("isSosAlarmPlaying") {
      AlarmPlayer.playing()
    }

    Function("hasNotificationPolicyAccess") {
      AlarmPlayer.hasPolicyAccess(ctx)
    }

    AsyncFunction("openNotificationPolicySettings") {
      AlarmPlayer.openPolicySettings(ctx)
    }

    // ----- Mesh bridge -----

    Function("meshIsSupported") { MeshEnv.supported(ctx) }
    Function("meshHasPermissions") { MeshEnv.hasPermissions(ctx) }

    AsyncFunction("meshRequestPermissions") { promise: Promise ->
      // Resolves the final grant state; a denial or a missing permissions
      // module resolves false instead of rejecting.
      if (MeshEnv.hasPermissions(ctx)) {
        promise.resolve(true)
        return@AsyncFunction
      }
      val mgr = appContext.permissions
      if (mgr == null) {
        promise.resolve(false)
        return@AsyncFunction
      }
      // Initialise the engine and record the request, then prompt.
      MeshEngine.init(ctx)
      MeshStore.setPermissionAsked(ctx)
      Permissions.askForPermissionsWithPermissionsManager(
        mgr,
        object : Promise {
          override fun resolve(value: Any?) { promise.resolve(MeshEnv.hasPermissions(ctx)) }
          override fun reject(code: String, message: String?, cause: Throwable?) {
            promise.resolve(MeshEnv.hasPermissions(ctx))
          }
          override fun reject(exception: CodedException) {
            promise.resolve(MeshEnv.hasPermissions(ctx))
          }
        },
        *MeshEnv.requiredPermissions(),
      )
    }

    AsyncFunction("meshGetPublicKey") {
      MeshEngine.init(ctx)
      MeshEngine.getPublicKeyHex()
    }

    Function("meshConfigure") { config: Map<String, Any?> -> MeshEngine.configure(ctx, JSONObject(config)) }
    Function("meshSetCredentials") { opts: Map<String, Any?> -> MeshEngine.setCredentials(ctx, JSONObject(opts)) }
    Function("meshSetDirectory") { dir: Map<String, Any?> -> MeshEngine.setDirectory(ctx, JSONObject(dir)) }

    Function("meshEnqueueFix") { entry: Map<String, Any?> ->
      val context = ctx
      // No-op when the entry does not yield a valid fix.
      val rec = MeshBridge.fix(entry) ?: return@Function
      MeshEngine.runLocal { MeshEngine.init(context); MeshEngine.enqueueFix(context, rec) }
    }

    Function("meshTriggerSos") { event: Map<String, Any?> ->
      val context = ctx
      // No-op when the event does not yield a valid fix.
      val fix = MeshBridge.fix(event) ?: return@Function
      MeshEngine.runLocal {
        MeshEngine.init(context)
        // The event's startedAt and kind are fields that the fix does not carry.
        MeshEngine.triggerSos(context, fix, (event["startedAt"] as? Number)?.toLong() ?: 0L, event["kind"] as? String ?: "")
      }
    }
    Function("meshClearSos") {
      val context = ctx
      MeshEngine.runLocal { MeshEngine.clearSos(context) }
    }

    Function("meshRequestSnapshot") { requestId: String ->
      val context = ctx
      MeshEngine.runLocal { MeshEngine.requestSnapshot(context, requestId) }
    }

    Function("meshAckThrough") { ackThrough: Double ->
      val context = ctx
      // JavaScript numbers arrive as Double; the capture time (ms, as onMeshAck reports it) needs a
      // Long, and toLong truncates toward zero.
      MeshEngine.runLocal { MeshEngine.ackThrough(context, ackThrough.toLong()) }
    }

    // Reads state without calling init first, unlike the peer and snapshot getters below.
    Function("meshGetState") { MeshEngine.state(ctx) }
    Function("meshGetPeers") { MeshEngine.init(ctx); MeshEngine.peersList() }
    Function("meshGetSnapshots") { MeshEngine.init(ctx); MeshEngine.snapshotsList() }
  }

}
