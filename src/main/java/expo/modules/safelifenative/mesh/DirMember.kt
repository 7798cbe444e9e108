/*
 * A circle member, identified by userId, with the devices that DirCircle.member searches.
 */
package expo.modules.safelifenative.mesh

class DirMember(val userId: String, val displayName: String, val devices: List<DirDevice>)
