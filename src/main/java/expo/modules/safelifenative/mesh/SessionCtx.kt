/*
 * Mutable state for one connection, which SessionRunner keeps and passes to MeshEngine from the
 * HELLO exchange through upload to close.
 */
package expo.modules.safelifenative.mesh

class SessionCtx(
  val initiator: Boolean, val address: String, var peerEph: Long?,
) {
  var shared: Set<String> = emptySet()
  var peerFlags = 0
  val origins = linkedSetOf<String>()
  val toUpload = arrayListOf<DevicePacket>()
  val replies = arrayListOf<ByteArray>()
  /** The peer's HELLO, once received. */
  var peerHello: Hello? = null
  var uploaded = false
  var closed = false
}
