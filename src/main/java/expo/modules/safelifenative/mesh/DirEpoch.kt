/*
 * One key epoch of a circle; the key feeds Tags.circleTag for that epoch.
 */
package expo.modules.safelifenative.mesh

class DirEpoch(val epoch: Int, val key: ByteArray)
