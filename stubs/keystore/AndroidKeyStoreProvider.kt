// Stand-in for the device's Android keystore (see README): a JCA provider named "AndroidKeyStore"
// that generates EC key pairs and AES keys from a KeyGenParameterSpec and keeps them by alias in
// memory, for the life of the process. The device has it built in; tests and the example install it.
package keystore

import android.security.keystore.KeyGenParameterSpec
import java.io.InputStream
import java.io.OutputStream
import java.security.Key
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.KeyPairGeneratorSpi
import java.security.KeyStoreSpi
import java.security.PublicKey
import java.security.SecureRandom
import java.security.Security
import java.security.cert.Certificate
import java.security.spec.AlgorithmParameterSpec
import java.security.spec.ECGenParameterSpec
import java.util.Collections
import java.util.Date
import java.util.Enumeration
import java.util.concurrent.ConcurrentHashMap
import javax.crypto.KeyGenerator
import javax.crypto.KeyGeneratorSpi
import javax.crypto.SecretKey

class AndroidKeyStoreProvider : java.security.Provider("AndroidKeyStore", "1.0", "Stand-in for the Android keystore") {
  init {
    put("KeyStore.AndroidKeyStore", Store::class.java.name)
    put("KeyPairGenerator.EC", EcGenerator::class.java.name)
    put("KeyGenerator.AES", AesGenerator::class.java.name)
  }

  companion object {
    /** KeyPair or SecretKey, by alias. */
    private val entries = ConcurrentHashMap<String, Any>()

    /** The JVM's own implementation, which does the keystore's arithmetic. */
    private fun platform(service: String) = Security.getProviders(service).first { it !is AndroidKeyStoreProvider }

    fun install() {
      if (Security.getProvider("AndroidKeyStore") == null) Security.addProvider(AndroidKeyStoreProvider())
    }
  }

  /** The public half of a key pair, as the keystore's self-signed certificate carries it. */
  class KeyCertificate(private val key: PublicKey) : Certificate("X.509") {
    /**
     * Gives the key's SubjectPublicKeyInfo bytes, not a DER certificate as the Android keystore's
     * X.509 certificate would.
     */
    override fun getEncoded(): ByteArray = key.encoded
    override fun getPublicKey(): PublicKey = key
    override fun toString() = "KeyCertificate(${key.algorithm})"
    override fun verify(key: PublicKey) = throw UnsupportedOperationException()
    override fun verify(key: PublicKey, sigProvider: String) = throw UnsupportedOperationException()
  }

  class Store : KeyStoreSpi() {
    /**
     * Hands back the software key itself, whose material is readable; Android keystore private and
     * secret keys give null from getEncoded.
     */
    override fun engineGetKey(alias: String, password: CharArray?): Key? = when (val e = entries[alias]) {
      is KeyPair -> e.private
      is SecretKey -> e
      else -> null
    }
    override fun engineGetCertificate(alias: String): Certificate? = (entries[alias] as? KeyPair)?.let { KeyCertificate(it.public) }
    override fun engineGetCertificateChain(alias: String): Array<Certificate>? = engineGetCertificate(alias)?.let { arrayOf(it) }
    override fun engineContainsAlias(alias: String) = entries.containsKey(alias)
    override fun engineDeleteEntry(alias: String) { entries.remove(alias) }
    override fun engineAliases(): Enumeration<String> = Collections.enumeration(entries.keys.toList())
    override fun engineSize() = entries.size
    override fun engineIsKeyEntry(alias: String) = entries.containsKey(alias)
    override fun engineIsCertificateEntry(alias: String) = false
    /**
     * Always null here; the Android keystore reports when the entry was made.
     */
    override fun engineGetCreationDate(alias: String): Date? = null
    override fun engineGetCertificateAlias(cert: Certificate): String? = null
    override fun engineLoad(stream: InputStream?, password: CharArray?) = Unit
    override fun engineStore(stream: OutputStream?, password: CharArray?) = throw UnsupportedOperationException()
    /**
     * Importing always throws here, though the Android keystore accepts imported keys.
     */
    override fun engineSetKeyEntry(alias: String, key: Key, password: CharArray?, chain: Array<out Certificate>?) = throw UnsupportedOperationException()
    override fun engineSetKeyEntry(alias: String, key: ByteArray, chain: Array<out Certificate>?) = throw UnsupportedOperationException()
    override fun engineSetCertificateEntry(alias: String, cert: Certificate) = throw UnsupportedOperationException()
  }

  class EcGenerator : KeyPairGeneratorSpi() {
    private var spec: KeyGenParameterSpec? = null

    override fun initialize(params: AlgorithmParameterSpec, random: SecureRandom?) {
      spec = params as KeyGenParameterSpec
    }
    override fun initialize(keysize: Int, random: SecureRandom?) = throw UnsupportedOperationException("needs a KeyGenParameterSpec")
    override fun generateKeyPair(): KeyPair {
      val s = spec ?: throw IllegalStateException("not initialized")
      val gen = KeyPairGenerator.getInstance("EC", platform("KeyPairGenerator.EC"))
      // Only the alias and curve come from the spec; its purposes, digests and authentication
      // settings are never enforced, unlike the Android keystore.
      gen.initialize(s.algorithmParameterSpec ?: ECGenParameterSpec("secp256r1"))
      return gen.generateKeyPair().also { entries[s.keystoreAlias] = it }
    }
  }

  class AesGenerator : KeyGeneratorSpi() {
    private var spec: KeyGenParameterSpec? = null

    override fun engineInit(params: AlgorithmParameterSpec, random: SecureRandom?) {
      spec = params as KeyGenParameterSpec
    }
    override fun engineInit(random: SecureRandom?) = throw UnsupportedOperationException("needs a KeyGenParameterSpec")
    override fun engineInit(keysize: Int, random: SecureRandom?) = throw UnsupportedOperationException("needs a KeyGenParameterSpec")
    override fun engineGenerateKey(): SecretKey {
      val s = spec ?: throw IllegalStateException("not initialized")
      val gen = KeyGenerator.getInstance("AES", platform("KeyGenerator.AES"))
      // An unset size gives 256 bits here; the Android keystore defaults AES to 128.
      gen.init(if (s.keySize > 0) s.keySize else 256)
      return gen.generateKey().also { entries[s.keystoreAlias] = it }
    }
  }
}
