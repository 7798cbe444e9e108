/*
 * Three handlings of an inbound item: upload, carry or drop.
 */
package expo.modules.safelifenative.mesh

enum class Inbound {
  UPLOAD,

  CARRY,

  DROP,
}
