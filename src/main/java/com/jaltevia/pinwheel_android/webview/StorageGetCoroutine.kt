/*
 * Answers storage_get through the bridge's handler, so run may be called on any dispatcher; the
 * key is echoed so the page can pair each answer with its request.
 */
package com.jaltevia.pinwheel_android.webview

import com.jaltevia.pinwheel_android.internal.model.PinwheelEdgeStorageGetPayload

/** Reads one key from the secure store and answers the page with it (a null value when absent). */
class StorageGetCoroutine(private val bridge: WebBridge, private val payload: PinwheelEdgeStorageGetPayload) {
    suspend fun run() {
        val value = bridge.secureStore.readEncrypted(payload.key)
        BridgeUtils.postToPage(bridge.webView, "storage_get", mapOf("key" to payload.key, "value" to value), bridge.handler)
    }
}
