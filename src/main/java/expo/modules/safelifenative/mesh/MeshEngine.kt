/*
 * Keeps a device's mesh state in one singleton. It seals the device's own location, SOS and
 * snapshot-request packets into a local outbox. It tracks nearby peers from adverts and hellos,
 * and exchanges device and server packets with a peer during each session. It verifies and applies
 * circle packets, acks and snapshots, and uploads packets to the server, either after a session
 * hands them over or directly on a timer. init must run before anything that needs the context or
 * database (ctx() throws otherwise), and the lock-holding parts publish their results to the JS
 * side through emitted events.
 */
package expo.modules.safelifenative.mesh

import android.content.Context
import android.os.Handler
import android.os.Looper
import expo.modules.safelifenative.AlarmPlayer
import expo.modules.safelifenative.SafelifeNativeModule
import org.json.JSONObject
import java.security.SecureRandom
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * The mesh runtime: own outbox, peer table, per-session packet exchange and the
 * direct uplink. All mutable state is guarded by this object's monitor.
 */
object MeshEngine {
    /**
     * Peers not heard for 600,000 ms are removed by tick and hidden by peersList.
     */
    private const val PEER_WINDOW_MS = 10 * 60 * 1000L
    /**
     * A 6 h age limit, 21,600,000 ms. Older fixes are not sealed, older own, carried and reply
     * rows are purged, and seen marks last one hour longer.
     */
    private const val TTL_MS = 6 * 3600 * 1000L
    /**
     * Own location packets become due for direct upload 5 min after they were stored.
     */
    private const val OWN_LOC_DELAY_MS = 5 * 60 * 1000L
    /**
     * Own SOS packets become due for direct upload 2 min after they were stored, sooner than
     * locations.
     */
    private const val OWN_SOS_DELAY_MS = 2 * 60 * 1000L
    /**
     * The minimum gap between two non-forced direct upload passes.
     */
    private const val UPLINK_EVERY_MS = 60_000L
    /**
     * Alarm length in seconds passed to AlarmPlayer.start: 120.
     */
    private const val ALARM_SECONDS = 2 * 60
    /**
     * An SOS whose startedAt is more than 1800 s in the past raises no alarm.
     */
    private const val SOS_ALARM_WINDOW_S = 30 * 60L
    /**
     * Limits the device packets added per session in outgoing. Replies and snapshots do not count
     * toward it.
     */
    private const val MAX_DEVICE_PER_SESSION = 60

    /** Upload statuses after which a packet is never retried. */
    private val TERMINAL = setOf(
        "accepted", "duplicate", "invalid", "bad_signature", "unknown_device", "revoked", "stale", "not_member",
    )
    /** Upload statuses that reject a packet for good. */
    private val REJECTED = setOf(
        "invalid", "bad_signature", "unknown_device", "revoked", "stale", "not_member",
    )

    /**
     * Null until init runs. Background entry points return early while it is null, and its
     * presence makes init a no-op on later calls.
     */
    private var app: Context? = null
    /**
     * Null means not registered. Sealing, receiving, gateway flags and uploads all return early
     * without it.
     */
    private var creds: MeshCredentials? = null
    private var config: MeshConfig = MeshConfig.OFF
    private var directory: Directory = Directory.EMPTY
    /**
     * Hands out sequence numbers for own packets from a persisted store. It is created in init.
     */
    private var seq: SeqAllocator? = null

    /**
     * Peer table. Keys are "e:<hex ephemeral id>" for peers heard by radio and "d:<origin hex>"
     * for circle members heard only through relayed packets.
     */
    private val peers = LinkedHashMap<String, PeerInfo>()
    /**
     * Maps a radio address to the ephemeral id last advertised from it, so a session opened
     * without a known id can still find its peer. It holds at most 128 entries, and the oldest is
     * evicted first.
     */
    private val addressEph = LinkedHashMap<String, Long>()
    /**
     * Ids of SOS events already alarmed, in the form "origin:startedAt". Repeated copies of the
     * same SOS ring once. It is capped at 64, and the oldest is evicted first.
     */
    private val alarmed = LinkedHashSet<String>()
    /**
     * The bucket eph was drawn for. Long.MIN_VALUE forces a draw on the first call.
     */
    private var ephBucket: Long = Long.MIN_VALUE
    /**
     * The current random 32-bit ephemeral id, held unsigned in a Long (0..4294967295).
     */
    private var eph = 0L

    /**
     * The last purge time. tick purges at most once per 60 s.
     */
    private var purgedAt = 0L
    /**
     * When the last direct upload pass started. It gates non-forced passes to one per
     * UPLINK_EVERY_MS.
     */
    private var uplinkAt = 0L
    /**
     * Volatile so the unlocked pre-check in uploadOwnIfDue sees writes made under the lock and in
     * its finally block.
     */
    @Volatile private var uplinkBusy = false
    /**
     * Set whenever the peer table changes. flushPeers emits only when this is set, unless forced.
     */
    private var peersDirty = false
    /**
     * Time of the last peer emit, used for the 2 s throttle in flushPeers.
     */
    private var peersEmittedAt = 0L
    private val random = SecureRandom()

    private fun now(): Long = System.currentTimeMillis()

    private fun nowS(): Long = System.currentTimeMillis() / 1000

    /**
     * The two single-thread executors run the blocks given to runIo and runLocal one at a time, in
     * order. sessionIo runs up to three session blocks at once.
     */
    private val io: ExecutorService = Executors.newSingleThreadExecutor()
    private val local: ExecutorService = Executors.newSingleThreadExecutor()
    private val sessionIo: ExecutorService = Executors.newFixedThreadPool(3)
    /**
     * Posts alarm and notification work to the main thread.
     */
    private val main = Handler(Looper.getMainLooper())

    /**
     * The first call loads persisted config, credentials, directory and sequence store. Later
     * calls return the stored application context without reloading, so in-memory state changes
     * only through the setters below.
     */
    @Synchronized
    fun init(context: Context): Context {
        app?.let { return it }
        val appContext = context.applicationContext
        app = appContext
        config = MeshStore.config(appContext)
        creds = MeshStore.credentials(appContext)
        directory = MeshStore.directory(appContext)
        seq = SeqAllocator(MeshStore.seqStore(appContext))
        return appContext
    }

    /**
     * Throws until init has run. db() and alarm rely on it.
     */
    private fun ctx(): Context = app ?: throw IllegalStateException("mesh not initialised")

    private fun db(): MeshDb = MeshDb.get(ctx())

    @Synchronized
    fun config(): MeshConfig = config

    /** The device key's SubjectPublicKeyInfo, hex. */
    fun getPublicKeyHex(): String = Bytes.hex(KeystoreSigner.publicSpki())

    @Synchronized
    fun registered(): Boolean = creds != null

    // ---- configuration ---------------------------------------------------

    fun configure(context: Context, json: JSONObject) {
        // init runs first, so this works even as the very first call into the engine.
        val appContext = init(context)
        val cfg = MeshConfig.fromJson(json)
        // Memory and persisted config change under one lock. Disabling wipes the peer and address
        // tables and marks them dirty, so the forced flush below emits an empty list.
        synchronized(this) {
            config = cfg
            MeshStore.setConfig(appContext, cfg)
            if (!cfg.enabled) {
                peers.clear()
                addressEph.clear()
                peersDirty = true
            }
        }
        // Services and schedulers are started or stopped outside the lock.
        if (cfg.enabled) {
            MeshWatchdog.schedule(appContext)
            MeshService.ensure(appContext, "configure")
        } else {
            MeshWatchdog.cancel(appContext)
            MeshService.stop(appContext)
            ScanScheduler.cancel(appContext)
        }
        emitState()
        flushPeers(true)
    }

    fun setCredentials(context: Context, json: JSONObject) {
        val appContext = init(context)
        // When the store yields null for the given JSON, the previous credentials stay in place.
        synchronized(this) { creds = MeshStore.setCredentials(appContext, json) ?: creds }
        emitState()
        if (config().enabled) MeshService.ensure(appContext, "credentials")
    }

    fun setDirectory(context: Context, json: JSONObject) {
        val appContext = init(context)
        synchronized(this) {
            directory = MeshStore.setDirectory(appContext, json)
            // Passes the set of current circle ids to the snapshot cache while the new directory
            // is installed.
            db().snapshotsRetain(directory.circles.map { it.idHex }.toSet())
            peersDirty = true
        }
        // Forced, because circle names and memberships shown for peers may have changed.
        flushPeers(true)
    }

    // ---- own outbox -----------------------------------------------------

    private fun sealOwn(
        type: Int, flags: Int, scope: Int, epoch: Int, key: ByteArray,
        plain: ByteArray, capturedMs: Long, circleHex: String?,
    ): Boolean {
        // Returns false without credentials or an allocator, or when sealing throws. The sequence
        // number is taken before sealing, so a failed seal still consumes one.
        val c = creds ?: return false
        val s = seq?.next() ?: return false
        val p = try {
            // The packet carries the capture time in whole seconds.
            Packets.seal(type, flags, scope, epoch, key, c.deviceId, s, capturedMs / 1000, plain, KeystoreSigner)
        } catch (e: Exception) {
            null
        } ?: return false
        // The stored boolean is bit 0 of flags. It is true for the SOS packets (flags = 1) and
        // false for locations and snapshot requests.
        db().ownInsert(
            OwnRow(s, type, scope, circleHex, capturedMs, flags and 1 != 0, p.encode()),
            now(),
        )
        return true
    }

    /** Seals a fix as an uplink location packet plus one per shared circle. */
    fun enqueueFix(context: Context, fix: FixInput) {
        val appContext = init(context)
        synchronized(this) {
            // A return inside this inline lock block leaves enqueueFix entirely, skipping
            // emitState and the service start.
            if (!config.enabled || !config.useNearby) return
            val c = creds ?: return
            // Seconds are converted to ms, so callers may pass either.
            val capturedMs = normalizeMs(fix.capturedMs)
            // Rejects zero or negative times, fixes older than TTL_MS, and fixes more than 5 min
            // in the future. For example, a fix captured 7 h ago is dropped.
            if (capturedMs <= 0 || now() - capturedMs > TTL_MS || capturedMs - now() > 5 * 60 * 1000L) return
            val full = LocPlain.fromFix(
                fix.lat, fix.lng, fix.accuracyM, fix.speedMps, fix.bearing,
                fix.batteryPct, fix.moving, fix.charging, fix.mock,
            )
            // Type 1 (location), scope 1: the uplink copy under the device's own key.
            sealOwn(1, 0, 1, c.uplinkEpoch, c.uplinkKey, full.encode(), capturedMs, null)
            // Each circle gets its own copy. Paused circles, circles missing from the directory
            // and circles with no latest key are skipped, and "approximate" sharing gets the
            // coarsened body.
            for ((circleHex, sharing) in fix.circles) {
                if (sharing == "paused") continue
                val circle = directory.circle(circleHex) ?: continue
                val key = circle.latest ?: continue
                val plain = if (sharing == "approximate") full.coarsened() else full
                // Scope 2 under the circle's epoch and key. The circle id is stored so outgoing
                // sends the copy only to peers sharing that circle.
                sealOwn(1, 0, 2, key.epoch, key.key, plain.encode(), capturedMs, circle.idHex)
            }
        }
        emitState()
        MeshService.ensure(appContext, "fix")
    }

    /** Seals the device's own SOS for the uplink and for every shared circle. */
    fun triggerSos(context: Context, fix: FixInput, startedAtMs: Long, kind: String) {
        val appContext = init(context)
        synchronized(this) {
            // Unlike enqueueFix, this does not require useNearby.
            if (!config.enabled) return
            val c = creds ?: return
            // The active flag is persisted before sealing, so advertFlags sets bit 8 even if no
            // packet gets sealed.
            MeshStore.setSosActive(appContext, true)
            // A missing capture or start time falls back to now.
            val capturedMs = normalizeMs(fix.capturedMs).let { if (it > 0) it else now() }
            val startedMs = normalizeMs(startedAtMs).let { if (it > 0) it else now() }
            val full = LocPlain.fromFix(
                fix.lat, fix.lng, fix.accuracyM, fix.speedMps, fix.bearing,
                fix.batteryPct, fix.moving, fix.charging, fix.mock,
            )
            // "crash" maps to code 1, and any other kind to 0.
            val code = if (kind == "crash") 1 else 0
            val flags = 1
            // Keeps the stamp at least a minute inside the TTL.
            val stamp = maxOf(capturedMs, now() - TTL_MS + 60_000L)
            // The start time is in seconds. Receivers use it together with the origin as the alarm
            // id, so every copy of one SOS shares it.
            val sosPlain = SosPlain(full, startedMs / 1000, code)
            sealOwn(2, flags, 1, c.uplinkEpoch, c.uplinkKey, sosPlain.encode(), stamp, null)
            for ((circleHex, sharing) in fix.circles) {
                if (sharing == "paused") continue
                val circle = directory.circle(circleHex) ?: continue
                val key = circle.latest ?: continue
                val plain = if (sharing == "approximate") full.coarsened() else full
                val circleSos = SosPlain(plain, startedMs / 1000, code)
                sealOwn(2, flags, 2, key.epoch, key.key, circleSos.encode(), stamp, circle.idHex)
            }
        }
        emitState()
        MeshService.ensure(appContext, "sos")
    }

    fun clearSos(context: Context) {
        val appContext = init(context)
        synchronized(this) {
            MeshStore.setSosActive(appContext, false)
            // Removes every own row of type 2, both the uplink copies and the circle copies, so no
            // pending SOS packet of this device is sent afterwards.
            db().ownDeleteType(2)
        }
        emitState()
        MeshService.ensure(appContext, "sos_clear")
    }

    fun requestSnapshot(context: Context, circleId: String) {
        val appContext = init(context)
        synchronized(this) {
            if (!config.enabled) return
            val c = creds ?: return
            // An unparsable circle id ends the request without sealing.
            val uuid = Bytes.uuidBytes(circleId) ?: return
            val circleHex = Bytes.hex(uuid)
            // The request carries the as-of value of this circle's cached snapshot.
            val asOf = db().snapshotAsOf(circleHex)
            val body = SnapshotRequestPlain(uuid, asOf).encode()
            // Type 3, scope 1, stamped now and tagged with the circle. applySnapshot deletes these
            // rows once a snapshot for that circle addressed to this device arrives.
            sealOwn(3, 0, 1, c.uplinkEpoch, c.uplinkKey, body, now(), circleHex)
        }
        emitState()
        MeshService.ensure(appContext, "snapshot")
    }

    fun ackThrough(context: Context, capturedAt: Long) {
        init(context)
        // The capture time is normalized to ms before being passed to the outbox.
        synchronized(this) { db().ownAckThrough(normalizeMs(capturedAt)) }
        emitState()
    }

    // ---- the advert: live facts, never stored -----------------------------

    @Synchronized
    fun ephemeral(t: Long = nowS()): Long {
        // The id is redrawn only when Mesh.bucket(t) changes, so all calls within one bucket
        // return the same id, and adverts and sessions in that bucket agree.
        val bucket = Mesh.bucket(t)
        if (bucket != ephBucket) {
            ephBucket = bucket
            // The mask keeps the low 32 bits unsigned. For example, −1 becomes 4294967295.
            eph = random.nextInt().toLong() and 0xFFFFFFFFL
        }
        return eph
    }

    /**
     * Gateway flags this device may offer: 0 (none), 1 (circles) or 3 (open).
     * With [sos] the wifi-only, daily-cap and battery gates are skipped.
     */
    fun gatewayFlags(sos: Boolean): Int {
        val app = app ?: return 0
        // Credentials and config are read together under the lock. The `return 0` inside leaves
        // gatewayFlags when no credentials are set.
        val (c, cfg) = synchronized(this) { (creds ?: return 0) to config }
        // These gates hold even for SOS traffic: enabled, bridge not off, online, and a valid
        // relay token.
        if (!cfg.enabled || cfg.bridgeMode == "off" || !MeshEnv.online(app) || !c.relayTokenValid(now())) return 0
        if (!sos) {
            if (cfg.wifiOnly && !MeshEnv.unmetered(app)) return 0
            if (MeshStore.bytesToday(app) >= cfg.dailyCapBytes) return 0
            if (MeshEnv.batteryPct(app) < cfg.batteryFloorPct && !MeshEnv.charging(app)) return 0
        }
        // "open" yields bits 1 and 2. Any other mode that passed the gates yields 1.
        return if (cfg.bridgeMode == "open") 3
        else 1
    }

    @Synchronized
    fun hasPendingUplink(): Boolean {
        creds ?: return false
        // Own rows count only while nearby sharing is on. Carried uplink rows count either way.
        return (config.useNearby && db().ownCount(1) > 0) || db().carriedUplinkCount() > 0
    }

    fun sosActive(): Boolean {
        val app = app ?: return false
        return MeshStore.sosActive(app)
    }

    /** Gateway flags plus 4 (uplink pending while offline) and 8 (own SOS active). */
    fun advertFlags(): Int {
        val app = app ?: return 0
        var f = gatewayFlags(false)
        // Bit 4 is set only while offline, so it tells online peers this device has something to
        // hand over.
        if (!MeshEnv.online(app) && hasPendingUplink()) f = f or 4
        if (sosActive()) f = f or 8
        return f
    }

    fun advert(): AdvertData {
        val t = nowS()
        val flags = advertFlags()
        // The tag comes from the directory at time t, so it can change over time.
        val tag = synchronized(this) { directory.advertTag(t) }
        // The same t feeds both the tag and the ephemeral id.
        return AdvertData(flags, tag, ephemeral(t))
    }

    fun hello(): Hello {
        val flags = advertFlags()
        val tags = synchronized(this) { directory.myTags(nowS()) }
        return Hello(flags, tags)
    }

    fun peerSosNearby(): Boolean = synchronized(this) {
        // Only SOS from peers heard in the last 2 minutes counts.
        val cutoff = now() - 2 * 60 * 1000L
        peers.values.any { it.sos && it.lastSeenAt > cutoff }
    }

    /** Whether any peer was heard within [windowMs]. */
    fun recentPeerActivity(windowMs: Long): Boolean = synchronized(this) {
        val cutoff = now() - windowMs
        peers.values.any { it.lastSeenAt > cutoff }
    }

    // ---- discovery --------------------------------------------------------

    /** Returns whether this device should initiate a connection to the peer. */
    fun onAdvert(address: String, rssi: Int, adv: AdvertData): Boolean {
        // Flags and the ephemeral id are computed before entering the lock, so environment and
        // store reads happen outside it.
        val myFlags = advertFlags()
        val pending = myFlags and 4 != 0
        val myEph = ephemeral()
        synchronized(this) {
            val t = now()
            // Entries are keyed by ephemeral id, so a rotated id starts a new entry. The old one
            // ages out after PEER_WINDOW_MS.
            val key = "e:" + Bytes.hex(Bytes.u32(adv.ephemeralId))
            val peer = peers.getOrPut(key) { PeerInfo(key, Bytes.hex(Bytes.u32(adv.ephemeralId))) }
            peer.rssi = rssi
            peer.lastSeenAt = t
            peer.advFlags = adv.flags
            // Removing before putting moves the address to the newest position, so eviction drops
            // the least recently heard address.
            addressEph.remove(address)
            addressEph[address] = adv.ephemeralId
            while (addressEph.size > 128) addressEph.remove(addressEph.keys.first())
            val circles = directory.circlesForTag(adv.circleTag, nowS())
            // Circles come from the advert tag only for peers not yet identified. Once applyCircle
            // sets userId, its membership list wins.
            if (peer.userId == null) {
                peer.circleIds.clear()
                peer.circleIds.addAll(circles.map { it.circleId })
            }
            // An SOS bit is only trusted when the advert tag matches one of our circles. An advert
            // without it ends the peer's SOS.
            if (adv.flags and 8 != 0 && circles.isNotEmpty()) peer.sos = true
            else if (adv.flags and 8 == 0) peer.sos = false
            peersDirty = true
            // For a new peer lastSessionAt is 0, so the gap is huge.
            val gap = t - peer.lastSessionAt
            // A peer that no longer needs a session loses its wait start, which also makes
            // wanting() false.
            if (!Eligibility.wantsSession(myFlags, pending, adv.flags, circles.isNotEmpty(), gap)) {
                peer.wantSince = 0
                return false
            }
            // wantSince marks the first advert that wanted a session. The elapsed wait is passed
            // to shouldInitiate along with both ephemeral ids.
            if (peer.wantSince == 0L) peer.wantSince = t
            return Eligibility.shouldInitiate(
                myFlags, pending, adv.flags, circles.isNotEmpty(), myEph, adv.ephemeralId,
                t - peer.wantSince,
            )
        }
    }

    /** Whether the peer behind [ephemeralId] still wants a session. */
    @Synchronized
    fun wanting(ephemeralId: Long): Boolean =
        (peers["e:" + Bytes.hex(Bytes.u32(ephemeralId))]?.wantSince ?: 0L) != 0L

    // ---- session (runs to completion inside one GATT connection) ----------

    @Synchronized
    fun newSession(initiator: Boolean, address: String, peerEph: Long?): SessionCtx =
        SessionCtx(initiator, address, peerEph ?: addressEph[address])

    @Synchronized
    fun onPeerHello(s: SessionCtx, h: Hello) {
        s.peerHello = h
        s.peerFlags = h.flags
        // Shared circles come from the peer's hello tags, evaluated at the current time.
        s.shared = directory.sharedCircles(h.tags, nowS())
    }

    /** Without a hello, takes flags and circles from the peer's last advert. */
    @Synchronized
    fun applyAdvertFallback(s: SessionCtx) {
        // A received hello takes precedence, so the fallback does nothing once one arrived.
        if (s.peerHello != null) return
        val eph = s.peerEph ?: return
        val peer = peers["e:" + Bytes.hex(Bytes.u32(eph))] ?: return
        s.peerFlags = peer.advFlags
        // Circle ids are mapped to directory hex ids, and circles no longer in the directory are
        // dropped.
        s.shared = peer.circleIds.mapNotNull { directory.circle(it)?.idHex }.toSet()
    }

    fun receive(s: SessionCtx, msg: MeshMessage) {
        // Kinds: 1 hello, 2 device packet, 3 server packet.
        when (msg.kind) {
            1 -> Hello.decode(msg.body)?.let { onPeerHello(s, it) }
            2 -> receiveDevice(s, msg.body)
            // Server packets received in a session are passed with route null, so any reply for
            // another device goes to the reply store rather than straight back into this session.
            3 -> receiveServer(msg.body, null)
        }
    }

    /**
     * Verifies a device packet, then queues it for upload, carries it (scope 1)
     * or opens and applies it for a shared circle (scope 2).
     */
    private fun receiveDevice(s: SessionCtx, bytes: ByteArray) {
        // Normal and SOS gateway flags are both computed before the lock, and the packet's
        // priority picks one below.
        val flags = gatewayFlags(false)
        val sosFlags = gatewayFlags(true)
        synchronized(this) {
            val p = DevicePacket.decode(bytes) ?: return
            val c = creds ?: return
            val origin = p.originHex
            // Echoes of this device's own packets and packets with no hops left are dropped.
            if (origin == c.deviceHex || p.ttl < 1) return
            // Origins seen in this session decide which stored replies outgoing hands over and
            // which replies routeReply may tunnel here.
            s.origins.add(origin)
            // A hop-0 origin is also recorded on the peer's table entry, so later sessions with
            // the same ephemeral id can receive its replies.
            if (p.hop == 0) s.peerEph?.let { peers["e:" + Bytes.hex(Bytes.u32(it))]?.origins?.add(origin) }
            // Packets already marked seen are dropped before any further work.
            if (db().isSeen(origin, p.seq)) return
            val t = now()
            when (p.scope) {
                1 -> {
                    val device = directory.device(origin)
                    if (device != null && !Packets.verifyDevice(p, device.spki)) return
                    // Priority packets are judged against the SOS gateway flags, which skip the
                    // wifi, cap and battery gates.
                    val eligible = if (p.priority) sosFlags else flags
                    when (
                        Eligibility.inboundUplink(eligible, device != null || s.shared.isNotEmpty(), p.ttl - 1)
                    ) {
                        // UPLOAD queues the packet once per session and does not mark it seen;
                        // uploadSession does that after the upload.
                        Inbound.UPLOAD -> if (s.toUpload.none { it.originHex == origin && it.seq == p.seq }) s.toUpload.add(p)
                        // Only packets from directory devices are carried. The stored copy is the
                        // forwarded form, and the original is marked seen.
                        Inbound.CARRY -> if (device != null) {
                            db().carriedInsert(CarriedRow(origin, p.seq, 1, null, p.priority, true, p.forwarded().encode()), t)
                            db().markSeen(origin, p.seq, t)
                        }
                        Inbound.DROP -> Unit
                    }
                }
                2 -> {
                    // The circle and key are resolved from epoch, tag and capture time, and
                    // anything unresolvable is dropped.
                    val (circle, key) = directory.forPacket(p.keyEpoch, p.circleTag, p.capturedAt) ?: return
                    // The origin must be a member device of that circle, and its signature must
                    // verify before decryption.
                    val member = circle.member(origin) ?: return
                    val device = member.devices.firstOrNull { it.idHex == origin } ?: return
                    if (!Packets.verifyDevice(p, device.spki)) return
                    val plain = Packets.open(p, key.key) ?: return
                    // The packet is marked seen only after it verified and opened.
                    db().markSeen(origin, p.seq, t)
                    applyCircle(s, p, plain, member)
                    // A forwarded copy is stored for relaying while hops remain after this one.
                    if (Eligibility.storeCircle(true) && p.ttl - 1 > 0) {
                        db().carriedInsert(
                            CarriedRow(origin, p.seq, 2, circle.idHex, p.priority, true, p.forwarded().encode()),
                            t,
                        )
                    }
                }
            }
        }
        emitState()
    }

    /**
     * Returns the ids of every directory circle that lists this user as a member.
     */
    private fun circleIdsOf(userId: String): List<String> =
        directory.circles.filter { c -> c.members.any { it.userId == userId } }.map { it.circleId }

    /** A circle packet refreshes a live peer projection and, for SOS, raises one alarm. */
    private fun applyCircle(s: SessionCtx, p: DevicePacket, plain: ByteArray, member: DirMember) {
        val loc: LocPlain
        val sos: SosPlain?
        when (p.type) {
            // Type 1 is a plain location. Type 2 is an SOS that embeds a location. Other types
            // change nothing.
            1 -> {
                // Only a full 14-byte location body is accepted.
                loc = (if (plain.size == LocPlain.SIZE) LocPlain.decode(plain) else null) ?: return
                sos = null
            }
            2 -> {
                sos = SosPlain.decode(plain) ?: return
                loc = sos.loc
            }
            else -> return
        }
        val t = now()
        // A hop-0 packet with a known peer id updates the radio entry. Otherwise a relay entry
        // keyed by the origin device is used.
        val hop0 = p.hop == 0 && s.peerEph != null
        val key = if (hop0) "e:" + Bytes.hex(Bytes.u32(s.peerEph!!)) else "d:" + p.originHex
        val peer = peers.getOrPut(key) {
            // The relay label uses the first 8 hex characters of the origin, which requires an
            // origin at least 8 characters long.
            val id = if (hop0) Bytes.hex(Bytes.u32(s.peerEph!!)) else "relay-" + p.originHex.substring(0, 8)
            PeerInfo(key, id)
        }
        peer.userId = member.userId
        peer.displayName = member.displayName
        peer.circleIds.clear()
        peer.circleIds.addAll(circleIdsOf(member.userId))
        peer.lastSeenAt = t
        // The packet time is converted from seconds to ms.
        val capturedMs = p.capturedAt * 1000
        // Older packets never overwrite a newer location, but an equal timestamp replaces it.
        if (capturedMs >= peer.locationAt) {
            peer.locationAt = capturedMs
            // E6 integers become degrees. For example, 52520008 becomes 52.520008.
            peer.location = mapOf(
                "lat" to loc.latE6 / 1e6, "lng" to loc.lngE6 / 1e6, "accuracyM" to loc.accuracyM,
                "approximate" to loc.approximate, "capturedAt" to capturedMs,
                "batteryPct" to if (loc.battery == LocPlain.UNKNOWN) null else loc.battery,
            )
        }
        peersDirty = true
        if (sos != null) {
            // The SOS mark set here is cleared only by onAdvert, for "e:" entries whose advert
            // lacks bit 8.
            peer.sos = true
            alarm(member, sos, p.originHex)
        }
    }

    private fun alarm(member: DirMember, sos: SosPlain, origin: String) {
        // The same origin and start time always give the same id, so relayed duplicates of one SOS
        // alarm once. An SOS started more than 1800 s ago is ignored.
        val id = "$origin:${sos.startedAt}"
        if (id in alarmed || nowS() - sos.startedAt > SOS_ALARM_WINDOW_S) return
        alarmed.add(id)
        // Evicts the oldest ids beyond 64.
        while (alarmed.size > 64) alarmed.remove(alarmed.first())
        val context = ctx()
        // Alarm and notification run on the main thread. An alarm failure is swallowed so the
        // notification still posts, and the id hash gives one SOS a stable notification id.
        main.post {
            try {
                AlarmPlayer.start(context, true, ALARM_SECONDS)
            } catch (e: Exception) {
            }
            MeshNotifier.postSos(context, member.displayName, id.hashCode())
        }
        // Emitted from the calling thread, with coordinates in degrees and startedAt in ms.
        SafelifeNativeModule.emit(
            "onMeshSos",
            mapOf(
                "userId" to member.userId, "displayName" to member.displayName,
                "lat" to sos.loc.latE6 / 1e6, "lng" to sos.loc.lngE6 / 1e6,
                "accuracyM" to sos.loc.accuracyM, "startedAt" to sos.startedAt * 1000,
            ),
        )
    }

    // ---- server packets ----------------------------------------------------

    /** [route] is the inbound session to tunnel a reply through, or null when the
     *  packet arrived through our own uplink — replies then go to the reply store. */
    private fun receiveServer(bytes: ByteArray, route: SessionCtx?) {
        // Results are gathered under the lock and emitted after it is released.
        var acked: List<Long> = emptyList()
        val snapshot: Map<String, Any?>?
        synchronized(this) {
            val p = ServerPacket.decode(bytes) ?: return
            val c = creds ?: return
            // Nothing takes effect unless the signature verifies against the server keys in the
            // credentials.
            if (!Packets.verifyServer(p, c.serverKeys)) return
            // The packet is this device's own when its target is this device.
            val mine = p.targetHex == c.deviceHex
            // Types: 32 ack, 33 snapshot.
            when (p.type) {
                32 -> {
                    // Acks must have scope 0.
                    if (p.scope != 0) return
                    val ack = AckBody.decode(p.body) ?: return
                    if (mine) {
                        // ownDelete returns the removed rows. Only uplink location rows report
                        // their capture times through onMeshAck.
                        acked = db().ownDelete(ack.seqs).filter { it.scope == 1 && it.type == 1 }.map { it.capturedMs }
                        MeshStore.setLastAckAt(ctx(), now())
                    } else {
                        // Another device's ack — release our carry for it, keep the bytes moving.
                        ack.seqs.forEach { db().carriedDelete(p.targetHex, it) }
                        // Passes the packet on toward its target device through this session or
                        // the reply store.
                        routeReply(p, bytes, route)
                    }
                    snapshot = null
                }
                33 -> {
                    // Snapshots are applied whoever the target is, and are forwarded when they are
                    // not this device's.
                    snapshot = applySnapshot(p, bytes, mine)
                    if (!mine) routeReply(p, bytes, route)
                }
                else -> snapshot = null
            }
        }
        if (acked.isNotEmpty()) SafelifeNativeModule.emit("onMeshAck", mapOf("capturedAts" to acked))
        if (snapshot != null) SafelifeNativeModule.emit("onMeshSnapshot", snapshot)
        emitState()
    }

    /**
     * The reply is tunnelled into the session only while the session is open and its target
     * appeared there as an origin. Otherwise it is stored under target and signature hex.
     */
    private fun routeReply(p: ServerPacket, bytes: ByteArray, route: SessionCtx?) {
        if (route != null && !route.closed && p.targetHex in route.origins) route.replies.add(bytes)
        else db().replyAdd(p.targetHex, Bytes.hex(p.signature), bytes, now())
    }

    /**
     * Opens a circle snapshot, drops this device's pending requests for that circle
     * when the snapshot targets it, and caches the signed packet so it can be
     * forwarded to other devices. Returns null when rejected or not stored.
     */
    private fun applySnapshot(p: ServerPacket, bytes: ByteArray, mine: Boolean): Map<String, Any?>? {
        // Snapshots must have scope 2.
        if (p.scope != 2) return null
        val (circle, key) = directory.forPacket(p.keyEpoch, p.circleTag, p.issuedAt) ?: return null
        val body = Packets.openServer(p, key.key) ?: return null
        val decoded = SnapshotBody.decode(body) ?: return null
        // The circle id inside the decrypted body must match the circle resolved from the tag.
        if (!Bytes.equal(decoded.circleId, Bytes.uuidBytes(circle.circleId))) return null
        // Removes this device's pending type-3 requests for the circle.
        if (mine) db().ownDelete(db().ownAll().filter { it.type == 3 && it.circleId == circle.idHex }.map { it.seq })
        // When snapshotPut returns false, nothing is emitted.
        if (!db().snapshotPut(circle.idHex, decoded.asOf, bytes)) return null
        return snapshotMap(circle, decoded)
    }

    /**
     * Seconds become ms, and battery 255 becomes null.
     */
    private fun snapshotMap(circle: DirCircle, body: SnapshotBody): Map<String, Any?> =
        mapOf(
            "circleId" to circle.circleId,
            "asOf" to body.asOf * 1000,
            "members" to body.entries.map {
                mapOf(
                    "userId" to Bytes.uuidString(it.userId),
                    "hasLocation" to it.hasLocation, "approximate" to it.approximate,
                    "paused" to it.paused, "sosActive" to it.sosActive, "viaMesh" to it.viaMesh,
                    "lat" to it.latE6 / 1e6, "lng" to it.lngE6 / 1e6, "accuracyM" to it.accuracyM,
                    "recordedAt" to it.recordedAt * 1000,
                    "batteryPct" to if (it.battery == 255) null else it.battery,
                )
            },
        )

    /** Everything this device sends its peer: pending replies, device packets
     *  (at most [MAX_DEVICE_PER_SESSION]) and cached snapshots of shared circles. */
    @Synchronized
    fun outgoing(s: SessionCtx): List<ByteArray> {
        // The order is session replies, stored replies for known origins, uplink packets, circle
        // packets, then cached snapshots.
        val out = ArrayList<ByteArray>()
        val c = creds ?: return out
        val shared = s.shared
        val sharesCircle = shared.isNotEmpty()
        // Session replies are drained, so each is sent once.
        s.replies.forEach { out.add(MeshMessage.server(it).encode()) }
        s.replies.clear()
        // Origins are those seen in this session plus those on the peer's entry, minus this
        // device.
        val origins = LinkedHashSet(s.origins)
        s.peerEph?.let { eph -> peers["e:" + Bytes.hex(Bytes.u32(eph))]?.origins?.let { origins.addAll(it) } }
        origins.remove(c.deviceHex)
        // Stored replies are deleted as soon as they are added to the list.
        for (row in db().repliesFor(origins)) {
            out.add(MeshMessage.server(row.packet).encode())
            db().replyDelete(row.id)
        }
        // Own rows are offered only while nearby sharing is on. Carried rows are offered
        // regardless.
        val own = if (config.useNearby) db().ownAll() else emptyList()
        val carried = db().carriedAll()
        var devices = 0
        // Counts only device packets against MAX_DEVICE_PER_SESSION.
        fun add(bytes: ByteArray): Boolean {
            if (devices >= MAX_DEVICE_PER_SESSION) return false
            devices++
            out.add(MeshMessage.device(bytes).encode())
            return true
        }
        // Uplink packets are sent only when the peer's flags and shared circles allow it.
        if (Eligibility.sendUplink(s.peerFlags, sharesCircle)) {
            val peerIsGateway = Eligibility.peerGateway(s.peerFlags, sharesCircle)
            // Own uplink rows stay in the outbox after sending. Acks and direct uploads remove
            // them.
            for (row in own.filter { it.scope == 1 }) add(row.packet)
            // Carried rows that came from an origin in this session are not echoed back.
            for (row in carried.filter { it.scope == 1 && it.origin !in s.origins }) {
                // A non-gateway peer receives a carried uplink packet only if the origin belongs
                // to a circle the peer shares.
                if (!peerIsGateway && directory.circlesOf(row.origin).none { it.idHex in shared }) continue
                if (!add(row.packet)) break
                // A carried copy handed to a gateway is deleted here. A copy given to a
                // non-gateway is kept.
                if (peerIsGateway) db().carriedDelete(row.origin, row.seq)
            }
        }
        // Own and carried circle packets go out when sendCircle accepts their circle for this
        // peer.
        for (row in own.filter { it.scope == 2 && Eligibility.sendCircle(it.circleId, shared) }) add(row.packet)
        for (row in carried.filter { it.scope == 2 && Eligibility.sendCircle(it.circleId, shared) && it.origin !in s.origins }) add(row.packet)
        // Cached snapshots are sent only for circles shared with the peer, and they do not count
        // toward the device cap.
        for ((circleHex, signed) in db().snapshots()) {
            if (circleHex in shared) out.add(MeshMessage.server(signed).encode())
        }
        return out
    }

    // ---- uplink -----------------------------------------------------------

    /** Uploads the device packets a session handed over; undelivered ones are carried. */
    fun uploadSession(s: SessionCtx) {
        val app = app ?: return
        val batch: List<DevicePacket>
        synchronized(this) {
            // The flag is set under the lock, so each session's batch is uploaded at most once.
            if (s.uploaded) return
            s.uploaded = true
            batch = s.toUpload.toList()
        }
        if (batch.isEmpty()) return
        // Each packet is checked with its own priority. Unreachable packets get no status and fall
        // to the carry logic below.
        val reachable = batch.filter { gatewayFlags(it.priority) != 0 }
        val config = config()
        val creds = synchronized(this) { creds }
        var bytes = 0L
        val statuses = HashMap<DevicePacket, String?>()
        val replies = ArrayList<ByteArray>()
        val token = creds?.relayToken
        if (creds != null && token != null && reachable.isNotEmpty()) {
            var offset = 0
            // Chunks are matched back to packets by a running offset, which relies on the batches
            // keeping packet order.
            for (chunk in Uplink.batches(reachable.map { it.encode() })) {
                val subset = reachable.subList(offset, offset + chunk.size)
                offset += chunk.size
                // A failed post stops the loop, and later packets keep a null status.
                val result = Uplink.post(config.apiBase, token, chunk) ?: break
                bytes += result.bytes
                // Statuses map to packets by index, and a missing entry stays null.
                subset.forEachIndexed { i, p -> statuses[p] = result.statuses.getOrNull(i) }
                replies.addAll(result.replies)
            }
            if (replies.isNotEmpty() || statuses.values.any { it != null }) MeshStore.setLastUplinkAt(app, now())
        }
        synchronized(this) {
            val t = now()
            for (p in batch) {
                val status = statuses[p]
                // Terminal statuses are marked seen and not carried.
                if (status != null && status in TERMINAL) {
                    db().markSeen(p.originHex, p.seq, t) // terminal: stop trying
                } else if (Eligibility.keepUndelivered(p.scope, directory.device(p.originHex) != null, p.ttl - 1)) {
                    db().carriedInsert(
                        CarriedRow(p.originHex, p.seq, p.scope, null, p.priority, true, p.forwarded().encode()),
                        t,
                    )
                    db().markSeen(p.originHex, p.seq, t)
                }
            }
        }
        val uploaded = statuses.values.count { it != null }
        if (uploaded > 0 || bytes > 0) MeshStore.addTraffic(app, uploaded, bytes)
        // Replies use this session as the route, so they can be tunnelled back while it is still
        // open.
        replies.forEach { receiveServer(it, s) }
        emitState()
    }

    /**
     * Uploads due own packets and carried uplink packets directly to the server,
     * at most once per [UPLINK_EVERY_MS] unless [force]. Only one upload runs at a
     * time. Returns whether any packet got a status back.
     */
    fun uploadOwnIfDue(force: Boolean = false): Boolean {
        val app = app ?: return false
        val t = now()
        // A cheap check outside the lock.
        if (uplinkBusy) return false
        val creds: MeshCredentials
        val config: MeshConfig
        val own: List<OwnRow>
        val carried: List<CarriedRow>
        synchronized(this) {
            // Checked again under the lock, so two calls that both passed the cheap check run one
            // upload.
            if (uplinkBusy) return false
            // A non-forced pass is skipped until UPLINK_EVERY_MS has passed since the last one.
            if (!force && t - uplinkAt < UPLINK_EVERY_MS) return false
            creds = this.creds ?: return false
            config = this.config
            // The relay token must be present and valid at t, and the `!!` below relies on this.
            if (!config.enabled || creds.relayToken == null || !creds.relayTokenValid(t)) return false
            if (!MeshEnv.online(app)) return false
            // SOS after a short delay, snapshot requests at once, locations after a longer delay.
            own = db().ownCreatedBefore(1, 2, t - OWN_SOS_DELAY_MS) +
                db().ownCreatedBefore(1, 3, t) +
                db().ownCreatedBefore(1, 1, t - OWN_LOC_DELAY_MS)
            carried = db().carriedAll().filter { it.scope == 1 }
            if (own.isEmpty() && carried.isEmpty()) return false
            // uplinkAt is set before posting, so a failed pass still waits UPLINK_EVERY_MS before
            // the next one.
            uplinkAt = t
            uplinkBusy = true
        }
        try {
            // Own rows come first, then carried rows, in one paired list whose indexes line up
            // with the chunked packets.
            val all: List<Pair<OwnRow?, CarriedRow?>> = own.map { it to null } + carried.map { null to it }
            var accepted = 0
            var relayed = 0
            var bytes = 0L
            val replies = ArrayList<ByteArray>()
            val acked = ArrayList<Long>()
            var offset = 0
            for (chunk in Uplink.batches(all.map { it.first?.packet ?: it.second!!.packet })) {
                val subset = all.subList(offset, offset + chunk.size)
                offset += chunk.size
                val result = Uplink.post(config.apiBase, creds.relayToken!!, chunk) ?: break
                bytes += result.bytes
                // 401/403: the relay token was refused; stop this pass.
                if (result.code == 401 || result.code == 403) break
                replies.addAll(result.replies)
                synchronized(this) {
                    subset.forEachIndexed { i, (ownRow, carriedRow) ->
                        val status = result.statuses.getOrNull(i) ?: return@forEachIndexed
                        // Counts every row that got any status, including rejections.
                        accepted++
                        if (ownRow != null) {
                            // A rejected packet is dropped; a transient status such as
                            // `rate_limited` keeps it for the next pass.
                            if (status in REJECTED) db().ownDelete(listOf(ownRow.seq))
                            if (status == "accepted" || status == "duplicate") {
                                db().ownDelete(listOf(ownRow.seq))
                                if (ownRow.type == 1) acked.add(ownRow.capturedMs)
                            }
                        }
                        // A carried row is dropped on any status except rate_limited, and each
                        // such row counts as relayed.
                        if (carriedRow != null && status != "rate_limited") {
                            db().carriedDelete(carriedRow.origin, carriedRow.seq)
                            relayed++
                        }
                    }
                }
            }
            if (accepted > 0) MeshStore.setLastUplinkAt(app, now())
            if (bytes > 0) MeshStore.addTraffic(app, relayed, bytes)
            if (acked.isNotEmpty()) SafelifeNativeModule.emit("onMeshAck", mapOf("capturedAts" to acked))
            // Replies arrived through this device's own uplink, so route is null.
            replies.forEach { receiveServer(it, null) }
            return accepted > 0
        } finally {
            uplinkBusy = false
            emitState()
        }
    }

    // ---- pacing / maintenance ----------------------------------------------

    fun runLocal(block: () -> Unit) { local.execute { try { block() } catch (e: Exception) { } } }

    fun runSession(block: () -> Unit) { sessionIo.execute { try { block() } catch (e: Exception) { } } }

    fun runIo(block: () -> Unit) { io.execute { try { block() } catch (e: Exception) { } } }

    /**
     * Marks the session closed, so routeReply stops tunnelling into it. Replies that cannot be
     * decoded are dropped here.
     */
    fun closeSession(s: SessionCtx) { synchronized(this) {
        s.closed = true
        // Replies that could not be tunnelled are parked in the reply store instead of dropped.
        s.replies.forEach { bytes ->
            ServerPacket.decode(bytes)?.let { db().replyAdd(it.targetHex, Bytes.hex(it.signature), bytes, now()) }
        }
        s.replies.clear()
        // Records the session time and clears the wait start, which feeds the gap and eligibility
        // checks in onAdvert.
        s.peerEph?.let { eph ->
            peers["e:" + Bytes.hex(Bytes.u32(eph))]?.let { it.lastSessionAt = now(); it.wantSince = 0 }
        }
    } ; if (!s.uploaded && s.toUpload.isNotEmpty()) runSession { uploadSession(s) } ; flushPeers(false) }

    /** Expiry + peer-table GC, then a peers emit. */
    fun tick() { val t = now() ; synchronized(this) {
        if (app == null) return
        // Purges run at most once per 60 s.
        if (t - purgedAt > 60_000) {
            purgedAt = t
            db().ownPurge(t - TTL_MS)
            db().carriedPurge(t - TTL_MS)
            db().repliesPurge(t - TTL_MS)
            // Seen marks outlive stored rows by one hour, so duplicates that arrive late are still
            // recognised.
            db().seenPurge(t - TTL_MS - 3600_000)
            peers.entries.removeAll { t - it.value.lastSeenAt > PEER_WINDOW_MS }
            peersDirty = true
        }
    } ; flushPeers(false) }

    // ---- foreground projections ---------------------------------------------

    @Synchronized
    fun peersList(): List<Map<String, Any?>> {
        val t = now()
        val live = peers.values.filter { t - it.lastSeenAt <= PEER_WINDOW_MS }
        // One entry per user: the same user can be heard directly and through relays.
        val merged = LinkedHashMap<String, PeerInfo>()
        val anonymous = ArrayList<PeerInfo>()
        for (peer in live) {
            val userId = peer.userId
            if (userId == null) {
                anonymous.add(peer)
                continue
            }
            val existing = merged[userId]
            // For each user the most recently heard entry becomes the top entry.
            if (existing == null || peer.lastSeenAt > existing.lastSeenAt) merged[userId] = peer
        }
        // Bit 2 means "open", otherwise bit 1 means "circles". For example, flags 3 becomes
        // "open".
        fun gateway(flags: Int): String = when {
            flags and 2 != 0 -> "open"
            flags and 1 != 0 -> "circles"
            else -> "none"
        }
        return (merged.values + anonymous).map { top ->
            val group = if (top.userId != null) live.filter { it.userId == top.userId } else listOf(top)
            // Takes the newest location across the group.
            val loc = group.filter { it.location != null }.maxByOrNull { it.locationAt }
            // Ephemeral id and RSSI come from a radio ("e:") entry when one exists.
            val radio = group.firstOrNull { it.key.startsWith("e:") }
            mapOf(
                "ephemeralId" to (radio?.ephemeralId ?: top.ephemeralId),
                "rssi" to (radio?.rssi ?: top.rssi),
                "lastSeenAt" to group.maxOf { it.lastSeenAt },
                "gateway" to gateway(group.fold(0) { acc, g -> acc or g.advFlags }),
                "userId" to top.userId,
                "displayName" to top.displayName,
                "circleIds" to top.circleIds.toList(),
                "location" to loc?.location,
                "sos" to group.any { it.sos },
            )
        }
    }

    @Synchronized
    fun snapshotsList(): List<Map<String, Any?>> {
        // Each cached snapshot is decrypted again. Snapshots for circles no longer in the
        // directory, or that fail to decode or open, are skipped.
        return db().snapshots().mapNotNull { (circleHex, signed) ->
            val circle = directory.circles.firstOrNull { it.idHex == circleHex } ?: return@mapNotNull null
            val p = ServerPacket.decode(signed) ?: return@mapNotNull null
            val (_, key) = directory.forPacket(p.keyEpoch, p.circleTag, p.issuedAt) ?: return@mapNotNull null
            val body = Packets.openServer(p, key.key) ?: return@mapNotNull null
            val snap = SnapshotBody.decode(body) ?: return@mapNotNull null
            snapshotMap(circle, snap)
        }
    }

    fun state(context: Context): Map<String, Any?> {
        val appContext = init(context)
        val perms = MeshEnv.hasPermissions(appContext)
        // The counts and registration are read under the lock, and everything else outside it.
        val (outbox, carried, registered) = synchronized(this) { Triple(db().ownCount(1), db().carriedCount(), creds != null) }
        return mapOf(
            "supported" to MeshEnv.supported(appContext),
            "permissions" to if (perms) "granted" else if (MeshStore.permissionAsked(appContext)) "denied" else "unknown",
            "bluetoothOn" to MeshEnv.bluetoothOn(appContext),
            "running" to MeshService.running,
            "online" to MeshEnv.online(appContext),
            "registered" to registered,
            "outboxCount" to outbox, "carriedCount" to carried,
            "relayedToday" to MeshStore.relayedToday(appContext),
            "bytesToday" to MeshStore.bytesToday(appContext),
            "lastUplinkAt" to MeshStore.lastUplinkAt(appContext),
            "lastAckAt" to MeshStore.lastAckAt(appContext),
        )
    }

    /**
     * Does nothing before init, and swallows failures while building or emitting.
     */
    fun emitState() {
        val app = app ?: return
        try {
            SafelifeNativeModule.emit("onMeshState", state(app))
        } catch (e: Exception) {
        }
    }

    /** Emits the peer list when dirty, at most every 2 s unless [force]. */
    fun flushPeers(force: Boolean) {
        val list: List<Map<String, Any?>>
        synchronized(this) {
            val t = now()
            // Skipped unless forced or when clean. Example: dirty but only 1.5 s after the last
            // emit, so it waits.
            if (!force && (!peersDirty || t - peersEmittedAt < 2000)) return
            peersDirty = false
            peersEmittedAt = t
            // The list is built under the lock and emitted outside it.
            list = peersList()
        }
        SafelifeNativeModule.emit("onMeshPeers", mapOf("peers" to list))
    }

    /** Timestamps below 10_000_000_000 are epoch seconds and get converted to ms. */
    private fun normalizeMs(t: Long): Long = if (t in 1..9_999_999_999L) t * 1000 else t
}
