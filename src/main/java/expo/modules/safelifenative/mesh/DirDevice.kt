/*
 * Directory entry that pairs a device's hex id with its SPKI public key bytes.
 */
package expo.modules.safelifenative.mesh

class DirDevice(val idHex: String, val spki: ByteArray)
