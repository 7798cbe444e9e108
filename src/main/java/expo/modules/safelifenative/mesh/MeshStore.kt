/*
 * Persists mesh state as byte values in the MeshDb key/value table. Config is stored as plain
 * UTF-8 JSON, while credential and directory JSON are wrapped with KeystoreWrapper on write and
 * then unwrapped and re-parsed on every read. The sequence counter, daily relay counters and
 * status flags are stored as longs. Readers fall back to OFF, null or EMPTY when a value is
 * missing, cannot be unwrapped or fails to parse. The object holds no state of its own: every call
 * fetches MeshDb.get(context) again.
 */
package expo.modules.safelifenative.mesh

import android.content.Context
import android.util.Base64
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import java.util.TimeZone
import org.json.JSONArray
import org.json.JSONObject

/**
 * MeshStore — persistence layer backed by the MeshDb key/value table.
 * Sensitive values (credential JSON, directory JSON) are wrapped via KeystoreWrapper.
 */
object MeshStore {

    // Wrapped blobs
    private const val K_CONFIG  = "config"  // mesh config (plaintext JSON)
    private const val K_CREDS   = "cred"    // device credentials JSON
    private const val K_DIR     = "dir"     // recipient directory JSON

    // Seq counter
    private const val K_SEQ     = "seq"     // last reserved seq

    // Relay budget (per calendar day)
    private const val K_DAY     = "day"
    /**
     * These two totals only count for the day stored under K_DAY, and rollDay zeroes them when
     * that day changes.
     */
    private const val K_RELAYED = "relayed"
    private const val K_BYTES_DAY = "bytes"

    // Status flags
    private const val K_LAST_UPLINK = "lastUplinkAt"
    /**
     * A timestamp of 0 means unset; the sos and permAsked flags are stored as 0 or 1 longs.
     */
    private const val K_LAST_ACK    = "lastAckAt"
    private const val K_SOS_ACTIVE  = "sos"
    private const val K_PERM_ASKED  = "permAsked"

    // ── Base64 helpers ───────────────────────────────────────────────────────

    /** Decodes standard Base64; null if the input is malformed. */
    fun b64(s: String): ByteArray? =
        try { Base64.decode(s, Base64.DEFAULT) } catch (_: IllegalArgumentException) { null }

    /**
     * NO_WRAP yields a single-line string with no newlines, suited to JSON; decoding with DEFAULT
     * also accepts wrapped input.
     */
    fun b64(b: ByteArray): String = Base64.encodeToString(b, Base64.NO_WRAP)

    // ── Config ────────────────────────────────────────────────────────────────

    fun config(context: Context): MeshConfig {
        // A missing config reads as MeshConfig.OFF, and so does a corrupt one below.
        val b = MeshDb.get(context).kvGet(K_CONFIG) ?: return MeshConfig.OFF
        return try {
            // Any failure, whether from JSONObject or from MeshConfig.fromJson, falls back to OFF
            // instead of throwing.
            MeshConfig.fromJson(JSONObject(String(b, Charsets.UTF_8)))
        } catch (_: Exception) { MeshConfig.OFF }
    }

    fun setConfig(context: Context, config: MeshConfig) {
        MeshDb.get(context).kvPut(K_CONFIG, config.toJson().toString().toByteArray(Charsets.UTF_8))
    }

    // ── Credentials ───────────────────────────────────────────────────────────

    /** Unwrapped and parsed on demand. */
    fun credentials(context: Context): MeshCredentials? {
        // An absent value and a failed unwrap both read as "no credentials".
        val b = MeshDb.get(context).kvGet(K_CREDS) ?: return null
        val plain = KeystoreWrapper.unwrap(b) ?: return null
        return try { parseCredentials(JSONObject(String(plain, Charsets.UTF_8))) }
               catch (_: Exception) { null }
    }

    /** Stores the credential JSON if it parses; returns the parsed credentials. */
    fun setCredentials(context: Context, json: JSONObject): MeshCredentials? {
        // Validation comes before the write, so invalid JSON is never stored and any previous
        // credentials stay in place.
        val creds = parseCredentials(json) ?: return null
        // The caller's whole JSON is stored, not a re-serialized MeshCredentials, so every read
        // re-validates it through parseCredentials.
        MeshDb.get(context).kvPut(K_CREDS, KeystoreWrapper.wrap(json.toString().toByteArray(Charsets.UTF_8)))
        return creds
    }

    private fun parseCredentials(o: JSONObject): MeshCredentials? {
        // deviceId must be hex that decodes to exactly 8 bytes; a missing field gives "" and is
        // rejected by either the null check or the size check.
        val deviceId = Bytes.unhex(o.optString("deviceId", "")) ?: return null
        if (deviceId.size != 8) return null
        // uplinkKey must be Base64 that decodes to exactly 32 bytes.
        val uplinkKey = b64(o.optString("uplinkKey", "")) ?: return null
        if (uplinkKey.size != 32) return null
        // serverKeys is optional. Entries that are not objects, or whose publicKey is malformed or
        // decodes empty, are skipped silently, so the list may end up empty.
        val keysArr = o.optJSONArray("serverKeys") ?: JSONArray()
        val serverKeys = mutableListOf<ByteArray>()
        for (i in 0 until keysArr.length()) {
            val k = keysArr.optJSONObject(i) ?: continue
            val spki = b64(k.optString("publicKey", "")) ?: continue
            if (spki.isEmpty()) continue
            serverKeys.add(spki)
        }
        // Both a JSON null and an empty string become null.
        val relayToken: String? = if (o.isNull("relayToken")) null else o.optString("relayToken", "").ifEmpty { null }
        // An unparseable or empty timestamp also yields null, through parseIso.
        val expiresAt: Long? = if (o.isNull("relayTokenExpiresAt")) null else parseIso(o.optString("relayTokenExpiresAt", ""))
        // uplinkEpoch defaults to 0 when absent.
        return MeshCredentials(deviceId, uplinkKey, o.optInt("uplinkEpoch", 0), serverKeys, relayToken, expiresAt)
    }

    /** Parses an ISO-8601 UTC timestamp (with or without milliseconds) to epoch ms. */
    fun parseIso(s: String): Long? {
        if (s.isEmpty()) return null
        // The millisecond pattern is tried first; input without ".SSS" makes that parse throw, and
        // the loop falls through to the second pattern. X accepts "Z" or numeric offsets.
        for (pattern in listOf("yyyy-MM-dd'T'HH:mm:ss.SSSX", "yyyy-MM-dd'T'HH:mm:ssX")) {
            try {
                // A fresh formatter is built per attempt because SimpleDateFormat keeps mutable
                // state and is not thread-safe.
                val format = SimpleDateFormat(pattern, Locale.US)
                format.timeZone = TimeZone.getTimeZone("UTC")
                return format.parse(s)?.time
            } catch (_: Exception) {
                continue
            }
        }
        return null
    }

    // ── Recipient directory ──────────────────────────────────────────────────

    fun directory(context: Context): Directory {
        // A missing value or a failed unwrap reads as an empty directory.
        val b = MeshDb.get(context).kvGet(K_DIR) ?: return Directory.EMPTY
        val plain = KeystoreWrapper.unwrap(b) ?: return Directory.EMPTY
        return try { parseDirectory(JSONObject(String(plain, Charsets.UTF_8))) }
               catch (_: Exception) { Directory.EMPTY }
    }

    fun setDirectory(context: Context, json: JSONObject): Directory {
        // parseDirectory drops bad entries instead of failing, so the JSON is always stored, even
        // when no circle survives parsing.
        val dir = parseDirectory(json)
        MeshDb.get(context).kvPut(K_DIR, KeystoreWrapper.wrap(json.toString().toByteArray(Charsets.UTF_8)))
        return dir
    }

    /**
     * Invalid items are dropped at every level (circle, epoch, device) while the rest of the
     * directory is kept.
     */
    private fun parseDirectory(o: JSONObject): Directory {
        val circlesArr = o.optJSONArray("circles") ?: JSONArray()
        val circles = mutableListOf<DirCircle>()
        for (i in 0 until circlesArr.length()) {
            val c = circlesArr.optJSONObject(i) ?: continue
            val cid = c.optString("circleId", "")
            // The circle id must parse through Bytes.uuidBytes, but it is kept as the original
            // string.
            if (Bytes.uuidBytes(cid) == null) continue
            val epochsArr = c.optJSONArray("epochs") ?: JSONArray()
            val epochs = mutableListOf<DirEpoch>()
            for (j in 0 until epochsArr.length()) {
                val e = epochsArr.optJSONObject(j) ?: continue
                val key = b64(e.optString("key", "")) ?: continue
                // Epoch keys must be 32 bytes; a missing epoch number becomes 0.
                if (key.size != 32) continue
                epochs.add(DirEpoch(e.optInt("epoch", 0), key))
            }
            val memberArr = c.optJSONArray("members") ?: JSONArray()
            val members = mutableListOf<DirMember>()
            for (j in 0 until memberArr.length()) {
                val m = memberArr.optJSONObject(j) ?: continue
                val devArr = m.optJSONArray("devices") ?: JSONArray()
                val devices = mutableListOf<DirDevice>()
                for (k in 0 until devArr.length()) {
                    val d = devArr.optJSONObject(k) ?: continue
                    // The id is lowercased so the stored string is consistent however the hex was
                    // cased.
                    val id = d.optString("deviceId", "").lowercase()
                    val pub = b64(d.optString("publicKey", "")) ?: continue
                    val idBytes = Bytes.unhex(id)
                    // A device is kept only with an 8-byte id and a non-empty public key.
                    if (idBytes == null || idBytes.size != 8 || pub.isEmpty()) continue
                    devices.add(DirDevice(id, pub))
                }
                // Members are kept even when they have no valid devices; userId and displayName
                // default to "".
                members.add(DirMember(m.optString("userId", ""), m.optString("displayName", ""), devices))
            }
            // Only the three highest epochs are kept, newest first: epochs 1, 4, 2, 5 become 5, 4,
            // 2. A circle with no valid epochs is still kept.
            circles.add(DirCircle(
                cid,
                epochs.sortedByDescending { it.epoch }.take(3),
                members
            ))
        }
        return Directory(circles)
    }

    // ── Sequence counter ─────────────────────────────────────────────────────

    /** Persists the highest reserved sequence number. */
    fun seqStore(context: Context): SeqStore = object : SeqStore {
        // Returns 0 when nothing has been reserved yet.
        override fun reservedThrough(): Long = MeshDb.get(context).kvLong(K_SEQ, 0L)
        // Stores the value exactly as given.
        override fun reserveThrough(value: Long) { MeshDb.get(context).kvPutLong(K_SEQ, value) }
    }

    // ── Relay budget ─────────────────────────────────────────────────────────

    private fun today(): Long {
        // Calendar.getInstance uses the default time zone, so days roll over at local midnight.
        val cal = Calendar.getInstance()
        // year*1000 plus day of year gives one distinct value per day, since the day of year never
        // exceeds 366: day 45 of year Y becomes Y*1000+45.
        return cal.get(Calendar.YEAR) * 1000L + cal.get(Calendar.DAY_OF_YEAR)
    }

    /** Reset the daily counters if the day changed. */
    private fun rollDay(context: Context) {
        val sp = MeshDb.get(context)
        val d = today()
        // The first call ever, with 0 stored, also takes this branch and records today.
        if (sp.kvLong(K_DAY, 0L) != d) {
            sp.kvPutLong(K_DAY,       d)
            sp.kvPutLong(K_RELAYED,   0L)
            sp.kvPutLong(K_BYTES_DAY, 0L)
        }
    }

    /** Packets relayed today. */
    fun relayedToday(context: Context): Long { rollDay(context); return MeshDb.get(context).kvLong(K_RELAYED, 0L) }

    /** Bytes relayed today. */
    fun bytesToday(context: Context): Long { rollDay(context); return MeshDb.get(context).kvLong(K_BYTES_DAY, 0L) }

    fun addTraffic(context: Context, relayed: Int, bytes: Long) {
        // Rolling first means traffic recorded on a new day adds onto zeroed totals rather than
        // yesterday's.
        rollDay(context)
        val sp = MeshDb.get(context)
        sp.kvPutLong(K_RELAYED,   sp.kvLong(K_RELAYED,   0L) + relayed)
        sp.kvPutLong(K_BYTES_DAY, sp.kvLong(K_BYTES_DAY, 0L) + bytes)
    }

    // ── Status flags ─────────────────────────────────────────────────────────

    fun lastUplinkAt(context: Context): Long? { val v = MeshDb.get(context).kvLong(K_LAST_UPLINK, 0L); return if (v > 0) v else null }
    /**
     * Storing 0 or a negative value makes lastUplinkAt return null.
     */
    fun setLastUplinkAt(context: Context, at: Long) { MeshDb.get(context).kvPutLong(K_LAST_UPLINK, at) }

    /**
     * Only positive values count as set.
     */
    fun lastAckAt(context: Context): Long? { val v = MeshDb.get(context).kvLong(K_LAST_ACK, 0L); return if (v > 0) v else null }
    fun setLastAckAt(context: Context, at: Long) { MeshDb.get(context).kvPutLong(K_LAST_ACK, at) }

    /** True if the device is in an active SOS state. */
    fun sosActive(context: Context): Boolean = MeshDb.get(context).kvLong(K_SOS_ACTIVE, 0L) > 0

    /**
     * Stored as 1 or 0 so sosActive can test it with > 0.
     */
    fun setSosActive(context: Context, active: Boolean) { MeshDb.get(context).kvPutLong(K_SOS_ACTIVE, if (active) 1L else 0L) }

    // ── Onboarding helpers ────────────────────────────────────────────────────

    /** True once the permission prompt has been shown. */
    fun permissionAsked(context: Context): Boolean = MeshDb.get(context).kvLong(K_PERM_ASKED, 0L) > 0L

    /**
     * Only ever sets the flag; nothing shown here clears it.
     */
    fun setPermissionAsked(context: Context) { MeshDb.get(context).kvPutLong(K_PERM_ASKED, 1L) }
}
