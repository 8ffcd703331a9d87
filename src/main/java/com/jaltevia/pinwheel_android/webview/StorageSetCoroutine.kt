/*
 * Writes one key and value from a storage-set payload into the bridge's secure store using an
 * encrypted write.
 */
package com.jaltevia.pinwheel_android.webview

import com.jaltevia.pinwheel_android.internal.model.PinwheelEdgeStorageSetPayload

class StorageSetCoroutine(private val bridge: WebBridge, private val payload: PinwheelEdgeStorageSetPayload) {
    suspend fun run() {
        bridge.secureStore.writeEncrypted(payload.key, payload.value)
    }
}
