/*
 * Routes one message from the web page's bridge to native work, based on its message type and
 * action. Internal messages carry an action string that picks a handler. Each handler decodes the
 * optional nested payload object with the shared Gson from the bridge context. It then runs a
 * storage write, read or delete on a background coroutine, shows, hides or closes browser views,
 * opens homer, or forwards a request through the bridge utilities. Download event messages skip
 * the action and hand their payload to the file downloader instead.
 */
package com.jaltevia.pinwheel_android.webview

import com.google.gson.JsonObject
import com.jaltevia.pinwheel_android.internal.model.PinwheelEdgeRequestPayload
import com.jaltevia.pinwheel_android.internal.model.PinwheelEdgeStorageDeletePayload
import com.jaltevia.pinwheel_android.internal.model.PinwheelEdgeStorageGetPayload
import com.jaltevia.pinwheel_android.internal.model.PinwheelEdgeStorageSetPayload
import com.jaltevia.pinwheel_android.internal.model.PinwheelEdgeVisibilityPayload
import com.jaltevia.pinwheel_android.internal.model.PinwheelEdgeXMRequestPayload
import com.jaltevia.pinwheel_android.internal.model.PinwheelHomerOpenPayload
import com.jaltevia.pinwheel_android.internal.model.PinwheelUrlDownloadRequestPayload
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * This class is a lambda that takes in a JsonObject, a message type and an action
 * and dispatches the message to the matching handler
 **/
class BridgeMessageAction(
    private val messagePayload: JsonObject,
    private val bridgeContext: BridgeContext,
    private val messageType: String,
    private val action: String?,
) : () -> Unit {
    /**
     * Message types other than the two checked here fall through with no effect, so nothing runs
     * and no error is raised for them.
     */
    override fun invoke() {
        if (messageType.equals("PINWHEEL_INTERNAL_COMM_UP")) {
            // The payload is null when the message has no payload key, and each handler passes
            // that value on to Gson unchecked.
            val payload =
                if (messagePayload.has("payload")) messagePayload.getAsJsonObject("payload") else null
            // A null action skips the whole dispatch. The when has no else branch, so an unknown
            // action string is ignored as well.
            action?.let { actionStr ->
                when (actionStr) {
                    "storage_set" -> {
                        with(bridgeContext) {
                            // Decoding happens on the calling thread before any coroutine starts,
                            // so the coroutine only receives an already-built payload object.
                            val requestPayload =
                                gson.fromJson(
                                    payload,
                                    PinwheelEdgeStorageSetPayload::class.java,
                                )
                            // A new IO scope is created for each message and the launched job is
                            // not kept, so invoke returns at once and nothing waits for or cancels
                            // the write.
                            CoroutineScope(Dispatchers.IO).launch {
                                StorageSetCoroutine(
                                    bridge,
                                    requestPayload,
                                ).run()
                            }
                        }
                    }
                    "storage_get" -> {
                        // Fire the suspending storage_get asynchronously on a background coroutine so we don't block the UI thread.
                        with(bridgeContext) {
                            val requestPayload =
                                gson.fromJson(
                                    payload,
                                    PinwheelEdgeStorageGetPayload::class.java,
                                )
                            // TODO can we point this to a reusly coroutne scope instead of creating a new one each time?
                            CoroutineScope(Dispatchers.IO).launch {
                                // The read follows the same fire-and-forget pattern as
                                // storage_set, running off the caller's thread in its own new
                                // scope.
                                StorageGetCoroutine(
                                    bridge,
                                    requestPayload,
                                ).run()
                            }
                        }
                    }
                    "storage_delete" -> {
                        with(bridgeContext) {
                            val requestPayload =
                                gson.fromJson(
                                    payload,
                                    PinwheelEdgeStorageDeletePayload::class.java,
                                )
                            // Deletion follows the same decode-then-launch order as the other two
                            // storage actions.
                            CoroutineScope(Dispatchers.IO).launch { StorageDeleteCoroutine(bridge, requestPayload).run() }
                        }
                    }
                    "analytics_request" -> with(bridgeContext) {
                        bridge.let {
                            // Only the bridge's context and web view are passed here, so this
                            // action does not use the payload.
                            BridgeUtils.openAnalytics(bridge.context, bridge.webView)
                        }
                    }
                    "browser_close" ->
                        with(bridgeContext) {
                            // Like analytics_request, closing ignores the payload and uses only
                            // the bridge's fragment and web view.
                            BridgeUtils.closeBrowser(bridge.fragment, bridge.webView)
                        }

                    "browser_visibility" ->
                        with(bridgeContext) {
                            val edgeVisibilityPayload =
                                gson.fromJson(
                                    payload,
                                    PinwheelEdgeVisibilityPayload::class.java,
                                )
                            // The visible flag picks the branch: true shows the browser fragment
                            // and false hides it.
                            if (edgeVisibilityPayload.visible) {
                                BridgeUtils.showBrowser(bridge.fragment)
                            } else {
                                BridgeUtils.hideBrowser(bridge.fragment)
                            }
                        }
                    // TODO this might be better suited to be directly ffrom this class and accessible via HOmer Controller?
                    "homer_open" ->
                        with(bridgeContext) {
                            val homerOpenPayload =
                                gson.fromJson(payload, PinwheelHomerOpenPayload::class.java)
                            // Opening goes to the homer controller held by the bridge context
                            // rather than to BridgeUtils.
                            homerController.openHomer(homerOpenPayload)
                        }
                    "setos_request" -> with(bridgeContext) {
                        BridgeUtils.openSetos(bridge.context, bridge.webView)
                    }

                    "xm_request" ->
                        with(bridgeContext) {
                            val requestPayload = gson.fromJson(payload, PinwheelEdgeXMRequestPayload::class.java)
                            BridgeUtils.sendXmRequest(bridge.webView, requestPayload)
                        }

                    "edge_request" ->
                        with(bridgeContext) {
                            val requestPayload =
                                gson.fromJson(
                                    payload,
                                    PinwheelEdgeRequestPayload::class.java,
                                )
                            // Unlike xm_request, edge requests also receive the bridge's context
                            // and handler along with the web view.
                            BridgeUtils.handleEdgeRequest(bridge.context, bridge.webView, bridge.handler, requestPayload)
                        }
                }
            }
        } else if (messageType.equals("PINWHEEL_URL_DOWNLOAD_EVENT")) {
            // Download events read the same optional payload key, but no action is checked for
            // them.
            val payload =
                if (messagePayload.has("payload")) messagePayload.getAsJsonObject("payload") else null
            with(bridgeContext) {
                val downloadPayload =
                    gson.fromJson(payload, PinwheelUrlDownloadRequestPayload::class.java)
                // The decoded payload goes straight to enqueueFromPayload, and none of its fields
                // are checked here.
                fileDownloader.enqueueFromPayload(downloadPayload)
            }
        }
    }
}
