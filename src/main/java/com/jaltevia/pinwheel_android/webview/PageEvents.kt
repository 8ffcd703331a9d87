/*
 * Function objects that PinwheelWebViewClient hands to its SafeExecutor, so each page event runs
 * inside the container's try and catch. The typealiases name the callbacks that
 * PinwheelWebContainer passes into the client. A page start and a page finish both hand the URL to
 * showEdgeBanner and differ only in the final flag, and a null URL does nothing.
 */
package com.jaltevia.pinwheel_android.webview

import android.util.Log
import android.webkit.WebResourceRequest
import com.jaltevia.pinwheel_android.internal.model.PinwheelLocationLoadResponse
import kotlin.jvm.internal.Ref

/** Reports where the page went; the flag says whether the page should treat a mismatch as an error. */
typealias LocationLoadCallback = (PinwheelLocationLoadResponse, Boolean) -> Unit

/** Runs a page event, catching what it throws. */
typealias SafeExecutor = (() -> Unit) -> Unit

/** True for a request that is to be blocked. */
typealias InterceptRequestHandler = (WebResourceRequest?) -> Boolean

/** A page began loading: the banner shows its host and the page learns the location. */
class PageStartedEvent(private val client: PinwheelWebViewClient, private val url: String?) : () -> Unit {
    override fun invoke() {
        url?.let { PinwheelWebViewClient.showEdgeBanner(client, it, false) }
    }
}

/** A page finished loading: as [PageStartedEvent], with the location now final. */
class PageFinishedEvent(private val client: PinwheelWebViewClient, private val url: String?) : () -> Unit {
    override fun invoke() {
        url?.let { PinwheelWebViewClient.showEdgeBanner(client, it, true) }
    }
}

/** Asks the client's handler whether the request is blocked and sets the flag accordingly. */
class InterceptRequestEvent(
    private val shouldInterceptRequest: Ref.BooleanRef,
    private val client: PinwheelWebViewClient,
    private val request: WebResourceRequest?,
) : () -> Unit {
    override fun invoke() {
        // invoke returns Unit, so the answer leaves through the BooleanRef; if the handler throws,
        // element keeps its earlier value.
        shouldInterceptRequest.element = client.interceptRequestHandler(request)
    }
}

class ResourceLoadedEvent(private val url: String?) : () -> Unit {
    override fun invoke() {
        // A null URL is logged as the text null.
        Log.d("Pinwheel", "Resource loaded: $url")
    }
}
