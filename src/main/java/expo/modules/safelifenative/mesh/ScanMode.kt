/*
 * Lists the three scan modes: SOS, ACTIVE and IDLE.
 */
package expo.modules.safelifenative.mesh

enum class ScanMode { SOS, ACTIVE, IDLE }
