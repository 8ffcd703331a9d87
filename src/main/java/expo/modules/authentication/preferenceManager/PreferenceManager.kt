/*
 * Manages two stores: the plain preferences file named PREF_NAME, which backs the inherited
 * methods, and an encrypted store opened on demand. The encrypted store is returned only when the
 * device has a secure lock and is currently unlocked. Otherwise, or if any step throws, callers
 * get null, so they must check for null on every access. The companion object holds the key names
 * used to read and write stored values.
 */
package expo.modules.authentication.preferenceManager

import android.app.KeyguardManager
import android.content.Context
import android.os.Build
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey

class PreferenceManager(
    private val context: Context
) : BasePreferenceManager(
    context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
) {

    /**
     * Cache that is filled only after EncryptedSharedPreferences.create succeeds, and it stays
     * null until then.
     */
    private var _encryptedSharedPreferences: BasePreferenceManager? = null

    /**
     * Every read repeats the lock checks, so this can be null even after the cache has been
     * filled.
     */
    val encryptedSharedPreferences: BasePreferenceManager?
        get() = encryptedSharedPrefs()

    fun encryptedSharedPrefs(): BasePreferenceManager? {
        return try {
            val keyguardManager =
                context.getSystemService(KeyguardManager::class.java)

            // If KeyguardManager is unavailable, the device counts as unsecured and locked, which
            // leads to null.
            val isSecuredDevice = keyguardManager?.isDeviceSecure ?: false
            val isDeviceLocked = keyguardManager?.isDeviceLocked ?: true

            if (!isSecuredDevice || isDeviceLocked) {
                return null
            }

            // The spec is only used when the cache is empty, to generate the master key under
            // ENCRYPTED_SHARED_PREFS_KEYSTORE_ALIAS.
            val keyGenParameterSpec = keyGenParameterSpec()

            if (_encryptedSharedPreferences == null) {
                val masterKey = MasterKey.Builder(
                    context,
                    ENCRYPTED_SHARED_PREFS_KEYSTORE_ALIAS
                )
                    .setKeyGenParameterSpec(keyGenParameterSpec)
                    .build()

                // AES256_SIV encrypts key names deterministically, so the same key name always
                // maps to the same stored entry. AES256_GCM encrypts the values.
                val encryptedSharedPrefs = EncryptedSharedPreferences.create(
                    context,
                    RANDOM_FILE_NAME,
                    masterKey,
                    EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
                    EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
                )

                _encryptedSharedPreferences =
                    BasePreferenceManager(encryptedSharedPrefs)
            }

            _encryptedSharedPreferences
        } catch (e: Exception) {
            null
        }
    }

    private fun keyGenParameterSpec(): KeyGenParameterSpec {

        val builder = KeyGenParameterSpec.Builder(
            ENCRYPTED_SHARED_PREFS_KEYSTORE_ALIAS,
            KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT
        ).apply {
            setBlockModes(KeyProperties.BLOCK_MODE_GCM)
            // GCM is a stream mode and takes no padding.
            setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
            setKeySize(KEY_SIZE)
            // While the device is locked, the keystore refuses to use this key.
            setUnlockedDeviceRequired(true)

            // setUserAuthenticationParameters, added in Android 11 (API 30), also takes the
            // allowed authenticator type. Older releases only accept the duration.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
                setUserAuthenticationValidityDurationSeconds(
                    TIME_OUT_IN_SECONDS
                )
            } else {
                setUserAuthenticationParameters(
                    TIME_OUT_IN_SECONDS,
                    KeyProperties.AUTH_BIOMETRIC_STRONG
                )
            }
        }

        return builder.build()
    }

    companion object {

        /**
         * These are stored key names. Changing any of them makes values already saved under the
         * old name unreachable.
         */
        const val BIOMETRIC_LOGIN_EMAIL = "ef5895b0-b025-11ea-b3de-0242ac130004"
        const val BIOMETRIC_LOGIN_PHONE = "e44e2676-4a4a-4e96-bb3d-d744bfee265d"

        const val REFRESH_TOKEN = "2ac50aeb-9f95-4cee-bc6d-5536b98a7be7"
        const val WEAK_REFRESH_TOKEN = "e3dcf047-8cc4-41b4-810a-d5f0ac4802cc"

        const val REFRESH_IV = "381ce9ee-f22e-40d0-afee-2ba8600c66cd"
        const val WEAK_REFRESH_IV = "9aa74e66-ed09-4af4-9c36-17415953c132"

        const val LOGIN_EMAIL = "c4442749-cb31-4563-a1cc-2c29607257f4"
        const val LOGIN_PHONE = "6d49fdeb-67d7-4d43-b305-33db70a3d53f"

        const val NEW_EMAIL_ADDRESS = "71eafd21-b915-2a09-8121-8b65d2f7f18c"
        const val IS_REFRESH_TOKEN_SAVED = "0c1cdf4e-1505-4b5d-b91d-b185461e3b77"

        const val LOOKUP_EMAIL = "3aaf72e9-70a4-4879-b7a2-fa5e0f8e385d"
        const val LOGIN_COUNTER = "e3c75ffd-bcbe-4476-946b-aa479afe7867"

        /**
         * The master key is looked up by this alias, so changing it points to a different keystore
         * key.
         */
        private const val ENCRYPTED_SHARED_PREFS_KEYSTORE_ALIAS =
            "SymmetricUnlockedDeviceRequiredKey"

        private const val KEY_SIZE = 256

        private const val APP_ID =
            "com.f2prateek.rx.preferences2"

        /**
         * Resolves to "com.f2prateek.rx.preferences2.Preferences".
         */
        const val PREF_NAME =
            "$APP_ID.Preferences"

        /**
         * 900 seconds is 15 minutes.
         */
        const val TIME_OUT_IN_SECONDS = 900

        /**
         * The file name of the encrypted store. Changing it opens a new, empty file.
         */
        const val RANDOM_FILE_NAME =
            "1d5fb84d-8797-44dc-b5ea-dae11b28070d"

        const val MIGRATED_FROM_ENCRYPTED_SHARED_PREFERENCES =
            "MIGRATED_FROM_ENCRYPTED_SHARED_PREFERENCES"
    }
}
