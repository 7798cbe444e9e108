package expo.modules.safelifenative.mesh

import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import java.security.KeyPairGenerator
import java.security.KeyStore
import java.security.PrivateKey
import java.security.Signature
import java.security.spec.ECGenParameterSpec

/** The device key: EC P-256, made once and kept in the Android keystore; it never leaves it. */
object KeystoreSigner : DeviceSigner {
  private const val ALIAS = "sl24_mesh_device"

  @Synchronized
  private fun keyStore(): KeyStore {
    val ks = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }
    if (!ks.containsAlias(ALIAS)) {
      val gen = KeyPairGenerator.getInstance(KeyProperties.KEY_ALGORITHM_EC, "AndroidKeyStore")
      gen.initialize(
        KeyGenParameterSpec.Builder(ALIAS, KeyProperties.PURPOSE_SIGN)
          .setAlgorithmParameterSpec(ECGenParameterSpec("secp256r1"))
          .setDigests(KeyProperties.DIGEST_SHA256)
          .build(),
      )
      gen.generateKeyPair()
    }
    return ks
  }

  override fun publicSpki(): ByteArray = keyStore().getCertificate(ALIAS).publicKey.encoded

  override fun signDer(data: ByteArray): ByteArray {
    val key = keyStore().getKey(ALIAS, null) as PrivateKey
    return Signature.getInstance("SHA256withECDSA").run {
      initSign(key)
      update(data)
      sign()
    }
  }
}
