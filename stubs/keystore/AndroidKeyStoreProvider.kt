// Stand-in for the device's AndroidKeyStore JCA provider (its keys live in the device's secure
// hardware; Robolectric has none). Tests register it as the device has it:
// Security.addProvider(AndroidKeyStoreProvider()). It offers the KeyStore "AndroidKeyStore" and its
// AES KeyGenerator, which takes a KeyGenParameterSpec and keeps the new key under the spec's alias.
// The keys are AES keys in memory that, as on a device, show no key material: its AES/GCM cipher
// takes them, doing the work by the platform's own cipher. A key that needs user authentication is
// invalidated for good once the user enrolls a new biometric ([enrollBiometric], a test's call), and
// the cipher's init then fails with KeyPermanentlyInvalidatedException, as the device's does.
package keystore

import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyPermanentlyInvalidatedException
import java.io.InputStream
import java.io.OutputStream
import java.security.AlgorithmParameters
import java.security.InvalidAlgorithmParameterException
import java.security.InvalidKeyException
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
import javax.crypto.Cipher
import javax.crypto.CipherSpi
import javax.crypto.KeyGeneratorSpi
import javax.crypto.SecretKey
import javax.crypto.spec.SecretKeySpec

class AndroidKeyStoreProvider : Provider(NAME, "1.0", "AndroidKeyStore stand-in") {
  init {
    put("KeyStore.$NAME", Store::class.java.name)
    put("KeyGenerator.AES", AesKeyGenerator::class.java.name)
    put("Cipher.AES/GCM/NoPadding", GcmCipher::class.java.name)
  }

  companion object {
    const val NAME = "AndroidKeyStore"

    /** The device's keys by alias, shared by every KeyStore instance as on a device. */
    private val keys = ConcurrentHashMap<String, DeviceKey>()

    /** As the user enrolling a new biometric on the device: every key that needs user authentication is invalidated. */
    fun enrollBiometric() = keys.values.filter { it.authBound }.forEach { it.invalidated = true }
  }

  /** A key of the store: its material stays inside, so only the store's own cipher takes it. */
  class DeviceKey(internal val material: SecretKeySpec, val authBound: Boolean) : SecretKey {
    @Volatile var invalidated = false
    override fun getAlgorithm() = "AES"
    override fun getFormat(): String? = null
    override fun getEncoded(): ByteArray? = null
  }

  /** AES/GCM with a [DeviceKey], done by the platform's own cipher. */
  class GcmCipher : CipherSpi() {
    private val cipher = Cipher.getInstance("AES/GCM/NoPadding", "SunJCE")

    private fun material(key: Key?): SecretKeySpec {
      val deviceKey = key as? DeviceKey ?: throw InvalidKeyException("Not a key of the AndroidKeyStore")
      // Only invalidation is checked: a key that needs user authentication works here without it,
      // where the device's cipher throws UserNotAuthenticatedException until the user
      // authenticates.
      if (deviceKey.invalidated) throw KeyPermanentlyInvalidatedException()
      return deviceKey.material
    }

    override fun engineInit(opmode: Int, key: Key?, random: SecureRandom?) = cipher.init(opmode, material(key), random)
    /**
     * Any IV the caller passes is taken for encryption, whereas the device's key, which requires
     * randomized encryption by default, rejects a caller-chosen IV with
     * InvalidAlgorithmParameterException.
     */
    override fun engineInit(opmode: Int, key: Key?, params: AlgorithmParameterSpec?, random: SecureRandom?) =
      cipher.init(opmode, material(key), params, random)
    override fun engineInit(opmode: Int, key: Key?, params: AlgorithmParameters?, random: SecureRandom?) =
      cipher.init(opmode, material(key), params, random)
    override fun engineSetMode(mode: String?) {}
    override fun engineSetPadding(padding: String?) {}
    override fun engineGetBlockSize() = cipher.blockSize
    override fun engineGetOutputSize(inputLen: Int) = cipher.getOutputSize(inputLen)
    override fun engineGetIV(): ByteArray? = cipher.iv
    override fun engineGetParameters(): AlgorithmParameters? = cipher.parameters
    override fun engineUpdateAAD(src: ByteArray, offset: Int, len: Int) = cipher.updateAAD(src, offset, len)
    override fun engineUpdate(input: ByteArray, offset: Int, len: Int): ByteArray? = cipher.update(input, offset, len)
    override fun engineUpdate(input: ByteArray, offset: Int, len: Int, output: ByteArray, outOffset: Int) =
      cipher.update(input, offset, len, output, outOffset)
    override fun engineDoFinal(input: ByteArray?, offset: Int, len: Int): ByteArray = cipher.doFinal(input, offset, len)
    override fun engineDoFinal(input: ByteArray?, offset: Int, len: Int, output: ByteArray, outOffset: Int) =
      cipher.doFinal(input, offset, len, output, outOffset)
  }

  /** The key store: only keys made by [AesKeyGenerator], no certificates. */
  class Store : KeyStoreSpi() {
    /**
     * The stream and password are ignored, whereas the device's store throws
     * IllegalArgumentException for a non-null stream.
     */
    override fun engineLoad(stream: InputStream?, password: CharArray?) {}
    override fun engineGetKey(alias: String, password: CharArray?): Key? = keys[alias]
    override fun engineContainsAlias(alias: String) = keys.containsKey(alias)
    override fun engineIsKeyEntry(alias: String) = keys.containsKey(alias)
    override fun engineDeleteEntry(alias: String) {
      keys.remove(alias)
    }
    override fun engineAliases(): Enumeration<String> = Collections.enumeration(keys.keys.toList())
    override fun engineSize() = keys.size
    /**
     * Always null, whereas the device's store gives the entry's creation date.
     */
    override fun engineGetCreationDate(alias: String): Date? = null
    override fun engineGetCertificate(alias: String): Certificate? = null
    override fun engineGetCertificateChain(alias: String): Array<Certificate>? = null
    override fun engineGetCertificateAlias(cert: Certificate): String? = null
    override fun engineIsCertificateEntry(alias: String) = false
    /**
     * The device's store imports keys through this call; here it only throws.
     */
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

    /**
     * These throw UnsupportedOperationException, whereas the device's generator throws
     * IllegalStateException without a spec.
     */
    override fun engineInit(random: SecureRandom?) = throw UnsupportedOperationException("A KeyGenParameterSpec is required")
    override fun engineInit(keysize: Int, random: SecureRandom?) = throw UnsupportedOperationException("A KeyGenParameterSpec is required")

    override fun engineGenerateKey(): SecretKey {
      val spec = checkNotNull(spec) { "KeyGenerator not initialized" }
      val bits = if (spec.keySize == -1) 128 else spec.keySize
      if (bits !in listOf(128, 192, 256)) throw InvalidAlgorithmParameterException("Unsupported AES key size: $bits")
      val key = DeviceKey(SecretKeySpec(ByteArray(bits / 8).also(random::nextBytes), "AES"),
        spec.isUserAuthenticationRequired && spec.isInvalidatedByBiometricEnrollment)
      keys[spec.keystoreAlias] = key
      return key
    }
  }
}
