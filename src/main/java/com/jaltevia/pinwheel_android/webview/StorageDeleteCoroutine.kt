/*
 * Deletes a stored value: the ciphertext under the key and its IV under key_iv go in one DataStore
 * edit, which applies both removals together, so neither outlives the other.
 */
package com.jaltevia.pinwheel_android.webview

import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import com.jaltevia.pinwheel_android.internal.model.PinwheelEdgeStorageDeletePayload

/** Removes one key and its IV from the secure store. */
class StorageDeleteCoroutine(private val bridge: WebBridge, private val payload: PinwheelEdgeStorageDeletePayload) {
    suspend fun run() {
        bridge.context.secureStore.edit { prefs ->
            prefs.remove(stringPreferencesKey(payload.key))
            prefs.remove(stringPreferencesKey("${payload.key}_iv"))
        }
    }
}
