// Stand-in for the device's AndroidKeyStore JCA provider (its keys live in the device's secure
// hardware; Robolectric has none). Tests register it as the device has it:
// Security.addProvider(AndroidKeyStoreProvider()). It offers the KeyStore "AndroidKeyStore" and its
// AES KeyGenerator, which takes a KeyGenParameterSpec and keeps the new key under the spec's alias.
// The keys are plain AES keys in memory, used by the platform's own ciphers.
package keystore

import android.security.keystore.KeyGenParameterSpec
import java.io.InputStream
import java.io.OutputStream
import java.security.InvalidAlgorithmParameterException
import java.security.Key
import java.security.KeyStoreSpi
import java.security.Provider
import java.security.SecureRandom
import java.security.cert.Certificate
import java.security.spec.AlgorithmParameterSpec
import java.util.Collections
import java.util.Date
import java.util.Enumeration
import java.util.concurrent.ConcurrentHashMap
import javax.crypto.KeyGeneratorSpi
import javax.crypto.SecretKey
import javax.crypto.spec.SecretKeySpec

class AndroidKeyStoreProvider : Provider(NAME, "1.0", "AndroidKeyStore stand-in") {
  init {
    put("KeyStore.$NAME", Store::class.java.name)
    put("KeyGenerator.AES", AesKeyGenerator::class.java.name)
  }

  companion object {
    const val NAME = "AndroidKeyStore"

    /** The device's keys by alias, shared by every KeyStore instance as on a device. */
    private val keys = ConcurrentHashMap<String, SecretKey>()
  }

  /** The key store: only keys made by [AesKeyGenerator], no certificates. */
  class Store : KeyStoreSpi() {
    override fun engineLoad(stream: InputStream?, password: CharArray?) {}
    override fun engineGetKey(alias: String, password: CharArray?): Key? = keys[alias]
    override fun engineContainsAlias(alias: String) = keys.containsKey(alias)
    override fun engineIsKeyEntry(alias: String) = keys.containsKey(alias)
    override fun engineDeleteEntry(alias: String) {
      keys.remove(alias)
    }
    override fun engineAliases(): Enumeration<String> = Collections.enumeration(keys.keys.toList())
    override fun engineSize() = keys.size
    override fun engineGetCreationDate(alias: String): Date? = null
    override fun engineGetCertificate(alias: String): Certificate? = null
    override fun engineGetCertificateChain(alias: String): Array<Certificate>? = null
    override fun engineGetCertificateAlias(cert: Certificate): String? = null
    override fun engineIsCertificateEntry(alias: String) = false
    override fun engineSetKeyEntry(alias: String, key: Key, password: CharArray?, chain: Array<out Certificate>?) =
      throw UnsupportedOperationException("Keys are made by the key store's KeyGenerator")
    override fun engineSetKeyEntry(alias: String, key: ByteArray, chain: Array<out Certificate>?) =
      throw UnsupportedOperationException("Keys are made by the key store's KeyGenerator")
    override fun engineSetCertificateEntry(alias: String, cert: Certificate) =
      throw UnsupportedOperationException("No certificates")
    override fun engineStore(stream: OutputStream?, password: CharArray?) =
      throw UnsupportedOperationException("The key store is not written to a stream")
  }

  /** AES keys from a KeyGenParameterSpec, kept under its alias (a new key replaces the old one). */
  class AesKeyGenerator : KeyGeneratorSpi() {
    private var spec: KeyGenParameterSpec? = null
    private var random = SecureRandom()

    override fun engineInit(params: AlgorithmParameterSpec?, random: SecureRandom?) {
      spec = params as? KeyGenParameterSpec ?: throw InvalidAlgorithmParameterException("A KeyGenParameterSpec is required")
      if (random != null) this.random = random
    }

    override fun engineInit(random: SecureRandom?) = throw UnsupportedOperationException("A KeyGenParameterSpec is required")
    override fun engineInit(keysize: Int, random: SecureRandom?) = throw UnsupportedOperationException("A KeyGenParameterSpec is required")

    override fun engineGenerateKey(): SecretKey {
      val spec = checkNotNull(spec) { "KeyGenerator not initialized" }
      val bits = if (spec.keySize == -1) 128 else spec.keySize
      if (bits !in listOf(128, 192, 256)) throw InvalidAlgorithmParameterException("Unsupported AES key size: $bits")
      val key = SecretKeySpec(ByteArray(bits / 8).also(random::nextBytes), "AES")
      keys[spec.keystoreAlias] = key
      return key
    }
  }
}
