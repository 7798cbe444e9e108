/*
 * Pairs a packet's bytes with a numeric id and a target string.
 */
package expo.modules.safelifenative.mesh

class ReplyRow(val id: Long, val target: String, val packet: ByteArray)
