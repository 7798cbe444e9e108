package expo.modules.safelifenative.mesh

/**
 * Packets — seal / open / verify.
 *
 * Sender builds an encrypted+signed packet with [seal]; any holder opens
 * with the epoch key via [open]; relays check [verifyDevice] or
 * [verifyServer].  All crypto steps are delegated to Aead/Ecdsa; this file
 * only handles the pack/unpack orchestration.
 */
object Packets {

    private val ZERO_TAG = ByteArray(8)

    // ── Seal ──────────────────────────────────────────────────────────────────

    /**
     * Seal a DevicePacket (sender side).
     *
     * Layout:
     *   sct     = AEAD(key, nonce(deviceId, seq), plain, aadOf(header))
     *   sig     = raw form of signer's DER signature over aad || sct
     *   wire    = header ++ sct ++ sig
     *
     * Circle-scoped packets (scope 2) carry a circle tag; others a zero tag.
     * [signer] — the DeviceSigner to use.  Callers own the lifecycle.
     * Returns null if the signature cannot be converted.
     */
    fun seal(
        type: Int,
        flags: Int,
        scope: Int,
        keyEpoch: Int,
        key: ByteArray,             // epoch key for AEAD and circle tag
        deviceId: ByteArray,        // 8-byte sender device id
        seq: Long,
        capturedAt: Long,
        plain: ByteArray,
        signer: DeviceSigner
    ): DevicePacket? {
        val circleTag = if (scope == 2) Tags.circleTag(key, capturedAt) else ZERO_TAG
        val header = DevicePacket.header(type, flags, 2, 0, scope, keyEpoch,
            circleTag, deviceId, seq, capturedAt,
            plain.size + 16)
        // The header is bound in as associated data, so any change to the header makes open fail.
        val aad = DevicePacket.aadOf(header)
        // The nonce depends only on deviceId and seq. A seq must never repeat for one device under
        // the same key.
        val nonce = DevicePacket.nonce(deviceId, seq)
        val sct = Aead.seal(key, nonce, plain, aad)
        // The signature covers the aad and the ciphertext, so relays can verify it without the
        // epoch key.
        val signedBytes = Bytes.concat(aad, sct)
        val rawSig = Ecdsa.derToRaw(signer.signDer(signedBytes)) ?: return null
        val wire = Bytes.concat(header, sct, rawSig)
        // The wire bytes are decoded back, so the returned packet matches what a receiver would
        // parse.
        return DevicePacket.decode(wire)
    }

    // ── Open ──────────────────────────────────────────────────────────────────

    /**
     * Open the ciphertext of a DevicePacket.
     * Returns the plaintext or null on auth failure.
     */
    fun open(p: DevicePacket, key: ByteArray): ByteArray? =
        Aead.open(key, p.nonce(), p.ciphertext, p.aad())

    // ── Verify ────────────────────────────────────────────────────────────────

    /**
     * Verify a DevicePacket's device signature.
     */
    fun verifyDevice(p: DevicePacket, spki: ByteArray): Boolean =
        Ecdsa.verify(spki, p.signedBytes(), p.signature)

    /**
     * Verify a ServerPacket's server signature against a set of SPKI keys.
     * Any one matching key is sufficient.
     */
    fun verifyServer(p: ServerPacket, keys: List<ByteArray>): Boolean {
        val msg = p.signedBytes()
        // An empty key list always fails verification.
        return keys.any { Ecdsa.verify(it, msg, p.signature) }
    }

    /**
     * Open the body of a ServerPacket with the given key, using the packet's
     * nonce and header as associated data.
     */
    fun openServer(p: ServerPacket, key: ByteArray): ByteArray? =
        Aead.open(key, p.nonce, p.body, p.header())
}
