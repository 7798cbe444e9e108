package expo.modules.safelifenative.mesh

import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

/**
 * AES-GCM seal/open with associated data and a 128-bit tag.
 */
object Aead {
    const val TRANSFORMATION = "AES/GCM/NoPadding"

    /** Encrypt, returning ciphertext||tag (never truncated here). */
    fun seal(key: ByteArray, nonce: ByteArray, plain: ByteArray, aad: ByteArray): ByteArray {
        val cipher = Cipher.getInstance(TRANSFORMATION)
        cipher.init(Cipher.ENCRYPT_MODE, SecretKeySpec(key, "AES"), GCMParameterSpec(128, nonce))
        // AAD must be supplied before doFinal, and open must get the same bytes or verification
        // fails.
        cipher.updateAAD(aad)
        // Output length is plain.size + 16, with the 128-bit tag appended after the ciphertext.
        return cipher.doFinal(plain)
    }

    /** Decrypt and verify; null if the key, nonce, tag or AAD don't match. */
    fun open(key: ByteArray, nonce: ByteArray, ct: ByteArray, aad: ByteArray): ByteArray? {
        return try {
            val cipher = Cipher.getInstance(TRANSFORMATION)
            cipher.init(Cipher.DECRYPT_MODE, SecretKeySpec(key, "AES"), GCMParameterSpec(128, nonce))
            cipher.updateAAD(aad)
            cipher.doFinal(ct)
        } catch (e: Exception) {
            // Every failure becomes null, including a tag mismatch or a bad key or nonce length,
            // so callers cannot tell the causes apart.
            null
        }
    }
}
