/*
 * Abstracts the device key used to sign packets: publicSpki() gives the public half as DER
 * SubjectPublicKeyInfo, and signDer() returns a DER-encoded signature over the given bytes.
 */
package expo.modules.safelifenative.mesh

import java.io.IOException
import java.security.InvalidAlgorithmParameterException
import java.security.InvalidKeyException
import java.security.KeyStoreException
import java.security.NoSuchAlgorithmException
import java.security.NoSuchProviderException
import java.security.SignatureException
import java.security.UnrecoverableKeyException
import java.security.cert.CertificateException

/** Подпись пакета ключом устройства. */
interface DeviceSigner {
  /** X.509 SubjectPublicKeyInfo, DER. */
  @Throws(
    IOException::class, InvalidAlgorithmParameterException::class, KeyStoreException::class,
    NoSuchAlgorithmException::class, NoSuchProviderException::class, CertificateException::class,
  )
  fun publicSpki(): ByteArray
  /** DER-подпись. */
  @Throws(
    IOException::class, InvalidAlgorithmParameterException::class, InvalidKeyException::class,
    KeyStoreException::class, NoSuchAlgorithmException::class, NoSuchProviderException::class, SignatureException::class,
    UnrecoverableKeyException::class, CertificateException::class,
  )
  fun signDer(data: ByteArray): ByteArray
}
