/*
 * Reads and decrypts a refresh token kept in preferences, using AES-GCM keys held in the Android
 * keystore. KeyData tells apart a strong key, which needs user authentication, from a weak key,
 * which needs only an unlocked device. Each key has its own IV entry, and the strong IV wins when
 * both are stored. The keystore and one Cipher are created lazily and shared by every call, so
 * each decryption re-initializes that same cipher. Keys that cannot be read are deleted and
 * regenerated under the same alias, and clearBiometricsData removes the stored token, IVs and
 * login identifiers.
 */
package expo.modules.authentication.utils

import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyPermanentlyInvalidatedException
import android.security.keystore.KeyProperties
import android.util.Base64
import expo.module.authentication.utils.KeyData
import expo.modules.authentication.preferenceManager.PreferenceManager
import java.security.KeyStore
import java.security.NoSuchAlgorithmException
import java.security.UnrecoverableKeyException
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec

object BiometricUtils {

    private const val KEY_SIZE = 256

    private const val IV_LENGTH = 12

    private const val TAG_LENGTH = 128

    private const val ANDROID_KEYSTORE = "AndroidKeyStore"

    private const val CIPHER_TRANSFORMATION = "AES/GCM/NoPadding"

    /**
     * The AndroidKeyStore must be loaded before use; load(null) runs once, on first access.
     */
    private val keyStore: KeyStore by lazy {
        KeyStore.getInstance(ANDROID_KEYSTORE).apply {
            load(null)
        }
    }

    /**
     * The one shared instance keeps whatever key and IV the last init gave it until the next init.
     */
    private val cipher: Cipher by lazy {
        Cipher.getInstance(CIPHER_TRANSFORMATION)
    }

    /**
     * True if any of three checks holds. The first is a plain token. The second is a token still
     * in encrypted prefs before migration. The third is the saved flag together with a strong or
     * weak token. For example, MIGRATED true, no plain token and only WEAK_REFRESH_TOKEN with the
     * flag set gives true through the third check.
     */
    fun isRefreshTokenAvailable(preferenceManager: PreferenceManager): Boolean {
        val keys = listOf(
            preferenceManager.contains(PreferenceManager.REFRESH_TOKEN),
            !preferenceManager.getBoolean(PreferenceManager.MIGRATED_FROM_ENCRYPTED_SHARED_PREFERENCES, false) && preferenceManager.encryptedSharedPrefs()?.contains(
                PreferenceManager.REFRESH_TOKEN
            ) == true,
            preferenceManager.getBoolean(PreferenceManager.IS_REFRESH_TOKEN_SAVED, false) && (preferenceManager.contains(PreferenceManager.REFRESH_TOKEN) || preferenceManager.contains(
                PreferenceManager.WEAK_REFRESH_TOKEN
            ))
        )

        return keys.any { it }
    }

    fun getRefreshToken(preferenceManager: PreferenceManager): String? {
        // The strong token is used when present; otherwise the weak one is used.
        val refreshToken =
            preferenceManager.getString(PreferenceManager.REFRESH_TOKEN) ?: preferenceManager.getString(
                PreferenceManager.WEAK_REFRESH_TOKEN
            )
        val strongIv = preferenceManager.getString(KeyData.STRONG.ivKey)
        val weakIv = preferenceManager.getString(KeyData.WEAK.ivKey)

        // With no IV stored, null is returned before the keystore is touched.
        val cipher = when {
            strongIv != null -> getDecryptionCipher(KeyData.STRONG, strongIv)
            weakIv != null -> getDecryptionCipher(KeyData.WEAK, weakIv)
            else -> return null
        }

        // A null token gives null, and decode or GCM tag failures are caught as null. Errors from
        // getDecryptionCipher, such as a bad IV length, happen before this try and propagate.
        return try {
            val decodedData = refreshToken?.let { base64Decode(it) }
            val decryptedBytes = decodedData?.let { cipher.doFinal(it) }
            decryptedBytes?.let { String(it, Charsets.UTF_8) }
        } catch (e: Exception) {
            null
        }
    }

    fun getString(preferenceManager: PreferenceManager, key: String): String? {
        return preferenceManager.getString(key)
    }

    /**
     * If a removal throws, false is returned, and the removals already done stay done.
     */
    fun clearBiometricsData(preferenceManager: PreferenceManager): Boolean {
        try {
            preferenceManager.remove(PreferenceManager.REFRESH_TOKEN)
            preferenceManager.encryptedSharedPreferences?.remove(PreferenceManager.REFRESH_TOKEN)
            preferenceManager.remove(PreferenceManager.IS_REFRESH_TOKEN_SAVED)
            preferenceManager.remove(PreferenceManager.REFRESH_IV)
            preferenceManager.remove(PreferenceManager.WEAK_REFRESH_TOKEN)
            preferenceManager.remove(PreferenceManager.WEAK_REFRESH_IV)
            preferenceManager.remove(PreferenceManager.BIOMETRIC_LOGIN_PHONE)
            preferenceManager.remove(PreferenceManager.BIOMETRIC_LOGIN_EMAIL)

            return true
        } catch (e: Exception) {
            return false
        }
    }

    /**
     * The IV must decode to exactly 12 bytes and is paired with a 128-bit GCM tag.
     */
    private fun getDecryptionCipher(keyData: KeyData, encodedIv: String): Cipher {
        val secretKey = getSecretKey(keyData)
        val iv = base64Decode(encodedIv)
        require(iv.size == IV_LENGTH) {
            "Invalid IV length: ${iv.size}."
        }

        val gcmParameterSpec = GCMParameterSpec(TAG_LENGTH, iv)
        // A key invalidated since it was made (a new biometric enrolled) fails here, and is replaced.
        try {
            cipher.init(Cipher.DECRYPT_MODE, secretKey, gcmParameterSpec)
        } catch (e: KeyPermanentlyInvalidatedException) {
            cipher.init(Cipher.DECRYPT_MODE, deleteOldKeyDataAndGetNewKeyData(keyData), gcmParameterSpec)
        }
        return cipher
    }

    private fun getSecretKey(keyData: KeyData): SecretKey {
        // Unreadable or invalidated keys are deleted and replaced; a missing key is generated
        return try {
            // A missing alias makes getKey return null, the cast fails, and the generic branch
            // below generates a key.
            keyStore.getKey(keyData.tokenKey, null) as SecretKey
        } catch (e: UnrecoverableKeyException) {
            deleteOldKeyDataAndGetNewKeyData(keyData)
        } catch (e: KeyPermanentlyInvalidatedException) {
            deleteOldKeyDataAndGetNewKeyData(keyData)
        } catch (e: NoSuchAlgorithmException) {
            deleteOldKeyDataAndGetNewKeyData(keyData)
        } catch (e: Exception) {
            generateNewSecretKey(keyData)
        }
    }

    private fun deleteOldKeyDataAndGetNewKeyData(keyData: KeyData): SecretKey {
        keyStore.deleteEntry(keyData.tokenKey)
        return generateNewSecretKey(keyData)
    }

    /**
     * Builds a 256-bit AES key for GCM without padding, usable to encrypt and decrypt. Generating
     * under an existing alias replaces that entry.
     */
    private fun generateNewSecretKey(keyData: KeyData): SecretKey {
        val purposes = KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT

        val keyGenParameterSpecBuilder = KeyGenParameterSpec.Builder(
            keyData.tokenKey,
            purposes,
        )
            .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
            .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
            .setKeySize(KEY_SIZE)

        // A weak key works whenever the device is unlocked. A strong key needs user authentication
        // before use.
        if (keyData == KeyData.WEAK) {
            keyGenParameterSpecBuilder.setUnlockedDeviceRequired(true)
        } else {
            keyGenParameterSpecBuilder.setUserAuthenticationRequired(true)
        }

        val keyGenParameterSpec = keyGenParameterSpecBuilder.build()

        val keyGenerator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, ANDROID_KEYSTORE).apply {
            init(keyGenParameterSpec)
        }

        return keyGenerator.generateKey()

    }

    /**
     * Base64.DEFAULT decoding throws IllegalArgumentException on malformed input.
     */
    private fun base64Decode(data: String): ByteArray {
        return Base64.decode(data, Base64.DEFAULT)
    }
}
