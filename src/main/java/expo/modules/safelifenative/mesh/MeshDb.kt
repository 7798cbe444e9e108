/*
 * Keeps the mesh's state in one SQLite file under the app's no-backup directory, reached through a
 * single process-wide instance that get creates lazily. Callers pass row objects and their own
 * current time. Insert methods record that time and then trim their table to its cap in the same
 * call, so every table stays bounded without a separate job. The list reads put priority rows
 * first and then the oldest. Purge methods delete rows older than a cutoff the caller picks, and
 * clearTraffic empties the packet tables while keeping the kv settings and the dedup record.
 */
package expo.modules.safelifenative.mesh

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import java.io.File

// SQLite store for the mesh: key-value pairs, own and carried packets, the
// dedup window, held replies and circle snapshots.
//
// Packets are stored as raw bytes; the other columns serve indexing, capping
// and purging only.
internal class MeshDb private constructor(context: Context) :
  SQLiteOpenHelper(
    context,
    File(context.noBackupFilesDir, NAME).absolutePath,
    null,
    VERSION,
  ) {

  /**
   * Tables are created only when the database file is first made; because onUpgrade is empty, a
   * schema change here does not reach a file that already exists.
   */
  override fun onCreate(db: SQLiteDatabase) {
    db.execSQL("CREATE TABLE kv (k TEXT PRIMARY KEY, v BLOB NOT NULL)")
    db.execSQL(
      "CREATE TABLE own (seq INTEGER PRIMARY KEY, type INTEGER NOT NULL, " +
        "scope INTEGER NOT NULL, circle_id TEXT, captured_ms INTEGER NOT NULL, " +
        "created_at INTEGER NOT NULL, priority INTEGER NOT NULL, packet BLOB NOT NULL)",
    )
    // The composite key (origin, seq) stores each packet from an origin once; carriedInsert's
    // ignore-on-conflict keeps the first copy.
    db.execSQL(
      "CREATE TABLE carried (origin TEXT NOT NULL, seq INTEGER NOT NULL, " +
        "scope INTEGER NOT NULL, circle_id TEXT, priority INTEGER NOT NULL, " +
        "shared INTEGER NOT NULL, received_at INTEGER NOT NULL, " +
        "packet BLOB NOT NULL, PRIMARY KEY (origin, seq))",
    )
    // The same composite key lets markSeen detect a repeat by a failed insert instead of a prior
    // lookup.
    db.execSQL(
      "CREATE TABLE seen (origin TEXT NOT NULL, seq INTEGER NOT NULL, " +
        "at INTEGER NOT NULL, PRIMARY KEY (origin, seq))",
    )
    // A UNIQUE sig makes replyAdd drop a second reply with the same signature, and AUTOINCREMENT
    // ids give the insertion order used for capping and for repliesFor.
    db.execSQL(
      "CREATE TABLE replies (id INTEGER PRIMARY KEY AUTOINCREMENT, " +
        "target TEXT NOT NULL, sig TEXT NOT NULL UNIQUE, created_at INTEGER NOT NULL, " +
        "packet BLOB NOT NULL)",
    )
    // Holds one snapshot per circle; as_of decides in snapshotPut whether a new one replaces it.
    db.execSQL(
      "CREATE TABLE snapshots (circle_id TEXT PRIMARY KEY, as_of INTEGER NOT NULL, " +
        "packet BLOB NOT NULL)",
    )
  }

  override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
    // No migrations.
  }

  // ---- kv ----

  fun kvGet(k: String): ByteArray? {
    // Returns the v blob of the matching row, or null when the key is absent.
    val rows =
      readableDatabase.rawQuery("SELECT v FROM kv WHERE k = ?", arrayOf(k))
    rows.use {
      return if (it.moveToFirst()) it.getBlob(0) else null
    }
  }

  fun kvPut(k: String, v: ByteArray) {
    val cv = ContentValues().apply {
      put("k", k)
      put("v", v)
    }
    // CONFLICT_REPLACE on the primary key k makes this an upsert, so a second put for the same key
    // overwrites v.
    writableDatabase.insertWithOnConflict(
      "kv",
      null,
      cv,
      SQLiteDatabase.CONFLICT_REPLACE,
    )
  }

  fun kvDelete(k: String) {
    writableDatabase.delete("kv", "k = ?", arrayOf(k))
  }

  // Longs are stored as their decimal string in UTF-8.
  fun kvLong(k: String, fallback: Long): Long =
    kvGet(k)?.toString(Charsets.UTF_8)?.toLongOrNull() ?: fallback

  /**
   * toByteArray defaults to UTF-8, which matches the decode in kvLong; for example, 42 is stored
   * as the text "42", and a stored value that is not a decimal long reads back as the fallback.
   */
  fun kvPutLong(k: String, v: Long) = kvPut(k, v.toString().toByteArray())

  // ---- own ----

  fun ownInsert(row: OwnRow, now: Long) {
    val db = writableDatabase
    // The supersede deletes, the insert and the cap trim run in one transaction, so they commit
    // together or not at all.
    db.beginTransaction()
    try {
      // The newest row supersedes the older one: one scope-2 type-1 row and
      // one type-3 row per circle.
      if (row.scope == 2 && row.type == 1) {
        db.delete(
          "own",
          "scope = ? AND type = ? AND circle_id = ?",
          arrayOf("2", "1", row.circleId ?: ""),
        )
      }
      if (row.type == 3) {
        db.delete(
          "own",
          "type = ? AND circle_id = ?",
          arrayOf("3", row.circleId ?: ""),
        )
      }
      val cv = ContentValues().apply {
        put("seq", row.seq)
        put("type", row.type)
        put("scope", row.scope)
        put("circle_id", row.circleId)
        put("captured_ms", row.capturedMs)
        put("created_at", now)
        put("priority", if (row.priority) 1 else 0)
        put("packet", row.packet)
      }
      // insert returns -1 instead of throwing when seq already exists, so the old row stays and
      // the transaction still commits.
      db.insert("own", null, cv)
      // Trims only non-priority rows by keeping the MAX_OWN (500) highest seqs among them;
      // priority rows are never counted or removed here. With 501 non-priority rows, the one with
      // the lowest seq is deleted.
      db.execSQL(
        "DELETE FROM own WHERE priority = 0 AND seq NOT IN (" +
          "SELECT seq FROM own WHERE priority = 0 ORDER BY seq DESC LIMIT $MAX_OWN)",
      )
      db.setTransactionSuccessful()
    } finally {
      db.endTransaction()
    }
  }

  /**
   * Shared reader for the own queries; the where text and args go straight to query, and rows come
   * back priority first, then by ascending seq.
   */
  private fun ownRows(where: String?, args: Array<String>?): List<OwnRow> {
    val rows = readableDatabase.query(
      "own",
      arrayOf("seq", "type", "scope", "circle_id", "captured_ms", "priority", "packet"),
      where,
      args,
      null,
      null,
      "priority DESC, seq ASC",
    )
    rows.use {
      val out = ArrayList<OwnRow>()
      while (it.moveToNext()) {
        out.add(
          OwnRow(
            seq = it.getLong(0),
            type = it.getInt(1),
            scope = it.getInt(2),
            circleId = if (it.isNull(3)) null else it.getString(3),
            capturedMs = it.getLong(4),
            priority = it.getInt(5) == 1,
            packet = it.getBlob(6),
          ),
        )
      }
      return out
    }
  }

  fun ownAll(): List<OwnRow> = ownRows(null, null)

  fun ownByScope(scope: Int): List<OwnRow> = ownRows("scope = ?", arrayOf(scope.toString()))

  /**
   * Filters on created_at, the now given to ownInsert, not on captured_ms; because the test is <=,
   * a row created exactly at the cutoff is included.
   */
  fun ownCreatedBefore(scope: Int, type: Int, createdBefore: Long): List<OwnRow> =
    ownRows(
      "scope = ? AND type = ? AND created_at <= ?",
      arrayOf(scope.toString(), type.toString(), createdBefore.toString()),
    )

  /**
   * Counts every row of the scope, priority rows included.
   */
  fun ownCount(scope: Int): Int {
    val rows =
      readableDatabase.rawQuery(
        "SELECT COUNT(*) FROM own WHERE scope = ?",
        arrayOf(scope.toString()),
      )
    rows.use {
      return if (it.moveToFirst()) it.getInt(0) else 0
    }
  }

  // Returns the rows that were deleted.
  fun ownDelete(seqs: Collection<Long>): List<OwnRow> {
    // Returns early because an empty list would build "seq IN ()", which SQLite rejects as a
    // syntax error.
    if (seqs.isEmpty()) return emptyList()
    // seqs are Longs, so the joined text holds only digits, minus signs and commas and can be
    // spliced into the SQL.
    val list = seqs.joinToString(",")
    // The rows are read before the delete so the caller gets back what was removed.
    val rows = ownRows("seq IN ($list)", null)
    writableDatabase.delete("own", "seq IN ($list)", null)
    return rows
  }

  // Deletes scope-1 type-1 rows captured up to capturedMs.
  fun ownAckThrough(capturedMs: Long): Int =
    writableDatabase.delete(
      "own",
      "scope = ? AND type = ? AND captured_ms <= ?",
      arrayOf("1", "1", capturedMs.toString()),
    )

  // Deletes all own rows of the given type.
  fun ownDeleteType(type: Int): Int =
    writableDatabase.delete("own", "type = ?", arrayOf(type.toString()))

  /**
   * Uses a strict < on captured_ms, and the priority flag does not protect a row; returns the
   * number deleted.
   */
  fun ownPurge(capturedBefore: Long): Int =
    writableDatabase.delete(
      "own",
      // Type-2 rows never age out on a timer.
      "captured_ms < ? AND type != ?",
      arrayOf(capturedBefore.toString(), "2"),
    )

  // ---- carried (relay store) ----

  fun carriedInsert(row: CarriedRow, now: Long): Boolean {
    val db = writableDatabase
    // The insert and the cap trim share a transaction so the table never stays above MAX_CARRIED.
    db.beginTransaction()
    try {
      val cv = ContentValues().apply {
        put("origin", row.origin)
        put("seq", row.seq)
        put("scope", row.scope)
        put("circle_id", row.circleId)
        put("priority", if (row.priority) 1 else 0)
        put("shared", if (row.shared) 1 else 0)
        put("received_at", now)
        put("packet", row.packet)
      }
      // CONFLICT_IGNORE returns -1 when (origin, seq) already exists and leaves the stored row,
      // including its received_at, unchanged.
      val id = db.insertWithOnConflict(
        "carried",
        null,
        cv,
        SQLiteDatabase.CONFLICT_IGNORE,
      )
      // Cap the store: non-priority and oldest rows are evicted first.
      db.execSQL(
        "DELETE FROM carried WHERE rowid NOT IN (" +
          "SELECT rowid FROM carried ORDER BY priority DESC, received_at DESC LIMIT $MAX_CARRIED)",
      )
      db.setTransactionSuccessful()
      // True means a row was inserted; it may already have been evicted by the trim above, for
      // example when MAX_CARRIED priority rows fill the store.
      return id != -1L
    } finally {
      db.endTransaction()
    }
  }

  fun carriedAll(): List<CarriedRow> {
    // Ordered priority first and then by oldest received_at, the reverse of the age order the cap
    // trim keeps.
    val rows = readableDatabase.query(
      "carried",
      arrayOf("origin", "seq", "scope", "circle_id", "priority", "shared", "packet"),
      null,
      null,
      null,
      null,
      "priority DESC, received_at ASC",
    )
    rows.use {
      val out = ArrayList<CarriedRow>()
      while (it.moveToNext()) {
        out.add(
          CarriedRow(
            origin = it.getString(0),
            seq = it.getLong(1),
            scope = it.getInt(2),
            circleId = if (it.isNull(3)) null else it.getString(3),
            priority = it.getInt(4) == 1,
            shared = it.getInt(5) == 1,
            packet = it.getBlob(6),
          ),
        )
      }
      return out
    }
  }

  fun carriedDelete(origin: String, seq: Long) {
    writableDatabase.delete(
      "carried",
      "origin = ? AND seq = ?",
      arrayOf(origin, seq.toString()),
    )
  }

  /**
   * After any carriedInsert this is at most MAX_CARRIED (200).
   */
  fun carriedCount(): Int {
    val rows = readableDatabase.rawQuery("SELECT COUNT(*) FROM carried", null)
    rows.use {
      return if (it.moveToFirst()) it.getInt(0) else 0
    }
  }

  // Counts carried rows with scope 1 (uplink).
  fun carriedUplinkCount(): Int {
    val rows =
      readableDatabase.rawQuery(
        "SELECT COUNT(*) FROM carried WHERE scope = ?",
        arrayOf("1"),
      )
    rows.use {
      return if (it.moveToFirst()) it.getInt(0) else 0
    }
  }

  /**
   * Uses a strict < on received_at, and the priority flag does not protect a row.
   */
  fun carriedPurge(receivedBefore: Long) {
    writableDatabase.delete(
      "carried",
      "received_at < ?",
      arrayOf(receivedBefore.toString()),
    )
  }

  // ---- seen (persistent dedup) ----

  fun isSeen(origin: String, seq: Long): Boolean {
    // This is an existence check: moveToFirst is true exactly when a matching row exists.
    val rows =
      readableDatabase.rawQuery(
        "SELECT 1 FROM seen WHERE origin = ? AND seq = ?",
        arrayOf(origin, seq.toString()),
      )
    rows.use {
      return it.moveToFirst()
    }
  }

  // Returns false if the entry was already present.
  fun markSeen(origin: String, seq: Long, now: Long): Boolean {
    val cv = ContentValues().apply {
      put("origin", origin)
      put("seq", seq)
      put("at", now)
    }
    // On an existing key the insert returns -1 and the stored at is not refreshed, so the entry
    // ages from when it was first seen.
    return writableDatabase.insertWithOnConflict(
      "seen",
      null,
      cv,
      SQLiteDatabase.CONFLICT_IGNORE,
    ) != -1L
  }

  /**
   * Runs in two steps: it drops entries older than before, then keeps only the MAX_SEEN (5000)
   * newest by at.
   */
  fun seenPurge(before: Long) {
    val db = writableDatabase
    db.delete("seen", "at < ?", arrayOf(before.toString()))
    db.execSQL(
      "DELETE FROM seen WHERE rowid NOT IN (" +
        "SELECT rowid FROM seen ORDER BY at DESC LIMIT $MAX_SEEN)",
    )
  }

  // ---- replies ----

  fun replyAdd(target: String, sigHex: String, packet: ByteArray, now: Long) {
    val db = writableDatabase
    val cv = ContentValues().apply {
      put("target", target)
      put("sig", sigHex)
      put("created_at", now)
      put("packet", packet)
    }
    // A duplicate sig is ignored silently; the trim that follows keeps the MAX_REPLIES (100)
    // highest ids, which are the most recently added.
    db.insertWithOnConflict("replies", null, cv, SQLiteDatabase.CONFLICT_IGNORE)
    db.execSQL(
      "DELETE FROM replies WHERE id NOT IN (" +
        "SELECT id FROM replies ORDER BY id DESC LIMIT $MAX_REPLIES)",
    )
  }

  fun repliesFor(targets: Collection<String>): List<ReplyRow> {
    if (targets.isEmpty()) return emptyList()
    // One placeholder per target binds the values instead of splicing them; the guard above avoids
    // an empty "IN ()".
    val placeholders = targets.joinToString(",") { "?" }
    val rows = readableDatabase.rawQuery(
      "SELECT id, target, packet FROM replies WHERE target IN ($placeholders) ORDER BY id ASC",
      targets.toTypedArray(),
    )
    rows.use {
      val out = ArrayList<ReplyRow>()
      while (it.moveToNext()) {
        out.add(ReplyRow(it.getLong(0), it.getString(1), it.getBlob(2)))
      }
      return out
    }
  }

  fun replyDelete(id: Long) {
    writableDatabase.delete("replies", "id = ?", arrayOf(id.toString()))
  }

  /**
   * Uses a strict < on created_at.
   */
  fun repliesPurge(before: Long) {
    writableDatabase.delete("replies", "created_at < ?", arrayOf(before.toString()))
  }

  // ---- snapshots ----

  fun snapshotPut(circleIdHex: String, asOf: Long, packet: ByteArray): Boolean {
    // Yields -1 when no snapshot is stored, so any non-negative asOf wins over a missing row.
    val existing =
      readableDatabase.rawQuery(
        "SELECT as_of FROM snapshots WHERE circle_id = ?",
        arrayOf(circleIdHex),
      ).use { if (it.moveToFirst()) it.getLong(0) else -1L }
    // Only a strictly newer snapshot replaces the stored one: with 100 stored, asOf 100 returns
    // false and asOf 101 replaces it.
    if (existing >= asOf) return false
    val db = writableDatabase
    val cv = ContentValues().apply {
      put("circle_id", circleIdHex)
      put("as_of", asOf)
      put("packet", packet)
    }
    db.insertWithOnConflict("snapshots", null, cv, SQLiteDatabase.CONFLICT_REPLACE)
    return true
  }

  /**
   * Returns 0 when no snapshot is stored, unlike the -1 that snapshotPut uses internally.
   */
  fun snapshotAsOf(circleIdHex: String): Long {
    val rows =
      readableDatabase.rawQuery(
        "SELECT as_of FROM snapshots WHERE circle_id = ?",
        arrayOf(circleIdHex),
      )
    rows.use {
      return if (it.moveToFirst()) it.getLong(0) else 0L
    }
  }

  fun snapshots(): List<Pair<String, ByteArray>> {
    // There is no ORDER BY, so the row order is not defined.
    val rows =
      readableDatabase.rawQuery("SELECT circle_id, packet FROM snapshots", null)
    rows.use {
      val out = ArrayList<Pair<String, ByteArray>>()
      while (it.moveToNext()) {
        out.add(Pair(it.getString(0), it.getBlob(1)))
      }
      return out
    }
  }

  // Deletes snapshots whose circle is not in circleIdsHex.
  fun snapshotsRetain(circleIdsHex: Set<String>) {
    // Loads every snapshot, packets included, then deletes each unlisted circle one statement at a
    // time.
    for ((id, _) in snapshots()) {
      if (id !in circleIdsHex) {
        writableDatabase.delete("snapshots", "circle_id = ?", arrayOf(id))
      }
    }
  }

  // Deletes all traffic tables; kv and seen are kept.
  fun clearTraffic() {
    // Each delete runs on its own, not in a shared transaction.
    val db = writableDatabase
    db.delete("own", null, null)
    db.delete("carried", null, null)
    db.delete("replies", null, null)
    db.delete("snapshots", null, null)
  }

  companion object {
    private const val NAME = "sl24_mesh.db"
    private const val VERSION = 1

    /**
     * These caps are spliced into the trim statements of carriedInsert, seenPurge, replyAdd and
     * ownInsert.
     */
    const val MAX_CARRIED = 200
    const val MAX_SEEN = 5000
    const val MAX_REPLIES = 100
    const val MAX_OWN = 500

    /**
     * Volatile makes a published instance visible to other threads before they enter the lock.
     */
    @Volatile
    private var instance: MeshDb? = null

    fun get(context: Context): MeshDb =
      instance ?: synchronized(this) {
        // The second check inside synchronized stops two threads from each building a helper;
        // applicationContext keeps the long-lived instance from holding a shorter-lived Context.
        instance ?: MeshDb(context.applicationContext).also { instance = it }
      }
  }
}
