package expo.modules.safelifenative.mesh

object Eligibility {
    const val SOS_GAP_MS = 10_000L
    const val PENDING_GAP_MS = 30_000L
    const val SHARED_GAP_MS = 60_000L
    const val FALLBACK_WAIT_MS = 20_000L

    /** Whether this device accepts uplinks, judged by its own flags. */
    fun iAccept(myFlags: Int, shared: Boolean): Boolean = peerGateway(myFlags, shared)

    /** Whether an uplink should be sent to a peer with `peerFlags`. */
    fun sendUplink(peerFlags: Int, shared: Boolean): Boolean = peerGateway(peerFlags, shared) || shared

    /** Whether a packet carrying `packetCircleId` belongs to a circle shared with the peer. */
    fun sendCircle(packetCircleId: String?, sharedCircleIds: Set<String>): Boolean =
        packetCircleId != null && sharedCircleIds.contains(packetCircleId)

    /** What to do with an inbound uplink: upload it, carry it on, or drop it. */
    fun inboundUplink(myFlags: Int, shared: Boolean, ttlAfterForward: Int): Inbound {
        // Uploading takes priority over carrying.
        if (iAccept(myFlags, shared)) return Inbound.UPLOAD
        // Carrying also needs a shared peer and hops left after forwarding.
        if (shared && ttlAfterForward > 0) return Inbound.CARRY
        return Inbound.DROP
    }

    /** Whether a session with the peer is due, given the time since the last one. */
    fun wantsSession(myFlags: Int, myPending: Boolean, peerFlags: Int, shared: Boolean, sinceLastMs: Long): Boolean {
        // Bit 4 marks a pending uplink and bit 8 marks SOS, in both flag sets.
        val peerPending = (peerFlags and 4) != 0
        val peerSos = (peerFlags and 8) != 0
        val mySos = (myFlags and 8) != 0
        // && binds tighter than ||. SOS sessions recur every 10 s, pending ones every 30 s, and
        // plain shared ones every 60 s.
        if (mySos && (peerGateway(peerFlags, shared) || shared) || peerSos && shared) {
            return sinceLastMs > SOS_GAP_MS
        }
        if (myPending && peerGateway(peerFlags, shared) || peerPending && iAccept(myFlags, shared)) {
            return sinceLastMs > PENDING_GAP_MS
        }
        return shared && sinceLastMs > SHARED_GAP_MS
    }

    /** Which side opens the connection; ties are broken by the lower ephemeral id. */
    fun shouldInitiate(
        myFlags: Int,
        myPending: Boolean,
        peerFlags: Int,
        shared: Boolean,
        myEphemeral: Long,
        peerEphemeral: Long,
        waitedMs: Long,
    ): Boolean {
        val iNeed = myPending && peerGateway(peerFlags, shared)
        val peerNeeds = (peerFlags and 4) != 0 && iAccept(myFlags, shared)
        // Each side applies these rules. The side that alone needs the session initiates, and the
        // other one waits.
        if (iNeed && !peerNeeds) return true
        // After 20 s of waiting either side initiates, so a stalled peer cannot block the session.
        if (waitedMs > FALLBACK_WAIT_MS) return true
        if (peerNeeds && !iNeed) return false
        // If the ephemeral ids are equal, neither side initiates until the fallback wait expires.
        return myEphemeral < peerEphemeral
    }

    /**
     * Only scope 1 is kept.
     */
    fun keepUndelivered(scope: Int, sharedWithOrigin: Boolean, ttlAfterForward: Int): Boolean =
        scope == 1 && sharedWithOrigin && ttlAfterForward > 0

    /**
     * Bit 2 makes a gateway unconditionally; bit 1 does so only when shared.
     */
    fun peerGateway(peerFlags: Int, shared: Boolean): Boolean =
        (peerFlags and 2) != 0 || (peerFlags and 1) != 0 && shared

    fun storeCircle(memberOfPacketCircle: Boolean): Boolean = memberOfPacketCircle
}
