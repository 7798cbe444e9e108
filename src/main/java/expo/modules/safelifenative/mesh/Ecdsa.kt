/*
 * Converts ECDSA signatures between the 64-byte raw r||s form and a DER SEQUENCE of two INTEGERs,
 * and verifies them with SHA256withECDSA against an EC public key given as SPKI bytes. verify
 * first parses the key through publicKey, then converts the raw signature with rawToDer, and
 * returns false at the first step that fails. Parsed keys are cached in a concurrent map keyed by
 * the hex of the SPKI bytes, so repeated checks for the same peer skip the key factory.
 */
package expo.modules.safelifenative.mesh

import java.math.BigInteger
import java.security.KeyFactory
import java.security.NoSuchAlgorithmException
import java.security.PublicKey
import java.security.Signature
import java.security.spec.X509EncodedKeySpec
import java.util.concurrent.ConcurrentHashMap

object Ecdsa {
    /** 64-byte r||s as a DER SEQUENCE{INTEGER,INTEGER} blob */
    fun rawToDer(raw: ByteArray): ByteArray? {
        // Only a 64-byte input is accepted, split as 32 bytes of r followed by 32 bytes of s.
        if (raw.size != 64) return null
        val r = integer(Bytes.slice(raw, 0, 32))
        val s = integer(Bytes.slice(raw, 32, 64))
        val body = Bytes.concat(r, s)
        // A single short-form length byte is enough: each INTEGER is at most 2 + 33 bytes, so the
        // body is at most 70 bytes, below 128.
        return Bytes.concat(byteArrayOf(0x30, body.size.toByte()), body)
    }

    private fun integer(v: ByteArray): ByteArray {
        // For example, an r starting with byte 0x8F becomes 33 bytes with a leading 0x00, while an
        // r starting with 0x00 0x01 loses its leading zero.
        val mag = BigInteger(1, v).toByteArray() // strips leading zeros, adds sign byte if needed
        return Bytes.concat(byteArrayOf(0x02, mag.size.toByte()), mag)
    }

    /** Parse the SPKI public key */
    private val keys = ConcurrentHashMap<String, PublicKey>()
    fun publicKey(spki: ByteArray): PublicKey? {
        val id = Bytes.hex(spki)
        keys[id]?.let { return it }
        val key = try {
            KeyFactory.getInstance("EC").generatePublic(X509EncodedKeySpec(spki))
        } catch (e: Exception) {
            return null
        }
        // The cache is bounded by dropping every entry once it holds more than 512 keys, rather
        // than by evicting a single key.
        if (keys.size > 512) keys.clear()
        keys[id] = key
        return key
    }

    /** Verify `raw` r|s over `data` with the SPKI public key */
    fun verify(spki: ByteArray, data: ByteArray, raw: ByteArray): Boolean {
        val pub = publicKey(spki) ?: return false
        val der = rawToDer(raw) ?: return false
        return try {
            Signature.getInstance("SHA256withECDSA").run {
                initVerify(pub)
                update(data)
                verify(der)
            }
        } catch (e: Exception) {
            false
        }
    }

    /** A stable 8-hex-char id for an SPKI key. */
    @Throws(NoSuchAlgorithmException::class)
    fun keyId(spki: ByteArray): String = Bytes.hex(Bytes.sha256(spki)).substring(0, 8)

    /** Parse an ASN.1 DER SEQUENCE{integer,integer} signature into raw r|s. */
    fun derToRaw(der: ByteArray): ByteArray? {
        try {
            if (der[0].toInt().and(0xff) != 0x30) return null
            // The declared sequence length must equal exactly the bytes that follow it, so
            // truncated or padded input is rejected.
            var (seqLen, p) = readLen(der, 1) ?: return null
            if (seqLen != der.size - p) return null
            val out = ByteArray(64)
            for (i in 0 until 2) {
                if (der[p].toInt().and(0xff) != 0x02) return null
                val (len, start) = readLen(der, p + 1) ?: return null
                p = start
                var s = p
                var n = len
                // Leading zero bytes are stripped only while the integer is longer than 32 bytes;
                // for example, 00 8F followed by 31 bytes becomes 32 bytes.
                while (n > 32 && der[s] == 0.toByte()) { s++; n-- }
                if (n > 32 || n <= 0) return null
                // Each integer is right-aligned in its 32-byte half, so a 31-byte r is copied to
                // out[1..31] and out[0] stays zero.
                System.arraycopy(der, s, out, i * 32 + (32 - n), n)
                p += len
            }
            return if (p == der.size) out else null
        } catch (e: IndexOutOfBoundsException) {
            return null
        }
    }

    /**
     * Returns the length and the offset of the content that follows it; only short form and the
     * one-byte 0x81 long form are read, and an out-of-range index throws to derToRaw's catch.
     */
    private fun readLen(b: ByteArray, at: Int): Pair<Int, Int>? {
        val v = b[at].toInt().and(0xff)
        return when {
            v < 0x80 -> Pair(v, at + 1)
            v == 0x81 -> Pair(b[at + 1].toInt().and(0xff), at + 2)
            else -> null
        }
    }
}
