package expo.modules.safelifenative.mesh

import java.util.UUID

/** The mesh's GATT identifiers and its 900 s time buckets. */
object Mesh {
  val SERVICE_UUID: UUID = UUID.fromString("5f1e0001-7a3c-4b8e-9d21-6c0a5e24b001")
  val INBOX_UUID: UUID = UUID.fromString("5f1e0002-7a3c-4b8e-9d21-6c0a5e24b001")
  val OUTBOX_UUID: UUID = UUID.fromString("5f1e0003-7a3c-4b8e-9d21-6c0a5e24b001")
  /** The standard Client Characteristic Configuration descriptor. */
  val CCCD_UUID: UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb")

  const val BUCKET_S = 900L

  /** Bucket of a time in epoch seconds; floorDiv keeps times before 1970 in their own bucket. */
  fun bucket(t: Long): Long = Math.floorDiv(t, BUCKET_S)
}
