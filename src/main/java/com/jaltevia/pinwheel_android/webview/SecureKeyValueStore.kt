/*
 * readEncrypted and writeEncrypted share one Keystore key looked up by ALIAS, which is created on
 * first use. A write lets the cipher choose the IV and stores the Base64 ciphertext and IV
 * together. A read needs both entries and reverses each step. Values round-trip as UTF-8 text.
 */
package com.jaltevia.pinwheel_android.webview

import android.content.Context
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.Base64
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import kotlinx.coroutines.flow.first
import java.security.KeyStore
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec

/**
 * Keeps string values in a DataStore, encrypted with AES/GCM under a key held in the
 * Android Keystore. The IV of each value is stored next to it under "<key>_iv".
 */
class SecureKeyValueStore(private val context: Context) {

    /**
     * Returns null when either the value or its IV entry is missing. If the stored bytes do not
     * verify under the current key, GCM's doFinal throws instead of returning null.
     */
    suspend fun readEncrypted(key: String): String? {
        if (!isKeystoreAvailable()) return null
        val prefs = context.secureStore.data.first()
        val encrypted = prefs[stringPreferencesKey(key)]
        val iv = prefs[stringPreferencesKey("${key}_iv")]
        if (encrypted == null || iv == null) return null
        val secretKey = getOrCreateSecretKey()
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        // The 128-bit tag length must equal the length used when the value was encrypted, or
        // verification fails.
        val spec = GCMParameterSpec(128, Base64.decode(iv, Base64.NO_WRAP))
        cipher.init(Cipher.DECRYPT_MODE, secretKey, spec)
        val bytes = cipher.doFinal(Base64.decode(encrypted, Base64.NO_WRAP))
        // Kotlin's toByteArray defaults to UTF-8, so this decoding matches the encoding in
        // writeEncrypted.
        return bytes.toString(Charsets.UTF_8)
    }

    suspend fun writeEncrypted(key: String, value: String) {
        if (!isKeystoreAvailable()) return
        val secretKey = getOrCreateSecretKey()
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        // No IV is passed, so the cipher generates one during init, and it is read back from
        // cipher.iv. The same IV must be supplied to decrypt this value.
        cipher.init(Cipher.ENCRYPT_MODE, secretKey)
        val iv = cipher.iv
        val encryptedBytes = cipher.doFinal(value.toByteArray())
        val encrypted = Base64.encodeToString(encryptedBytes, Base64.NO_WRAP)
        val ivB64 = Base64.encodeToString(iv, Base64.NO_WRAP)
        // Both entries are written in a single edit, so a stored value is not left paired with the
        // IV of a different write.
        context.secureStore.edit { prefs ->
            prefs[stringPreferencesKey(key)] = encrypted
            prefs[stringPreferencesKey("${key}_iv")] = ivB64
        }
    }

    private fun getOrCreateSecretKey(): SecretKey? {
        if (!isKeystoreAvailable()) return null
        // load(null) is needed before an AndroidKeyStore instance can be queried.
        val keyStore = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }
        // An existing key is reused so that earlier values stay decryptable; generating a new key
        // under the alias would make them unreadable.
        if (keyStore.containsAlias(ALIAS)) {
            return keyStore.getKey(ALIAS, null) as SecretKey
        }
        val keyGenerator = KeyGenerator.getInstance(
            KeyProperties.KEY_ALGORITHM_AES,
            "AndroidKeyStore"
        )
        // The key is limited to GCM with no padding, matching the "AES/GCM/NoPadding"
        // transformation both methods request.
        val spec = KeyGenParameterSpec.Builder(
            ALIAS,
            KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT
        )
            .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
            .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
            .build()
        keyGenerator.init(spec)
        return keyGenerator.generateKey()
    }

    companion object {
        private const val ALIAS = "com.jaltevia.pinwheel_android.secure_kv.aes_key.v1"
        private fun isKeystoreAvailable(): Boolean {
            return true
        }
    }
}
