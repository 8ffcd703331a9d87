/*
 * Turns WebView callbacks into event objects and runs each one through the supplied safe executor,
 * so outside handlers can react to page starts, page finishes, resource loads and intercepted
 * requests. For interception, the event gets a shared boolean reference it may set; when it is
 * set, the client answers with an empty 403 response. A companion helper updates the host banner
 * and reports the loaded location.
 */
package com.jaltevia.pinwheel_android.webview

import android.graphics.Bitmap
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.TextView
import com.jaltevia.pinwheel_android.internal.model.PinwheelLocationLoadResponse
import java.io.ByteArrayInputStream
import java.net.URL
import kotlin.jvm.internal.Ref

class PinwheelWebViewClient(private val edgeBannerTextView: TextView,
                            private val locationLoadCallback: LocationLoadCallback,
                            private val safeExecuteFn: SafeExecutor,
                            val interceptRequestHandler: InterceptRequestHandler) : WebViewClient() {
    companion object {
        fun showEdgeBanner(client: PinwheelWebViewClient, url: String, shouldThrow: Boolean) {
            // An invalid URL returns here, so neither the banner text nor the location callback
            // changes for it.
            if (!BridgeUtils.isValidUrl(url)) return

            client.edgeBannerTextView.text = if (!BridgeUtils.isValidUrl(url)) "" else URL(url).let {
                if (it.host.startsWith("www")) it.host.substring(4) else it.host
            }

            // The callback receives the URL chain built from the URL, the raw URL and the caller's
            // shouldThrow flag unchanged.
            client.locationLoadCallback(
                PinwheelLocationLoadResponse(BridgeUtils.buildUrlChain(url), url),
                shouldThrow,
            )
        }
    }

    override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
        super.onPageStarted(view, url, favicon)
        // The superclass runs first, then the event is handed to the executor with this client and
        // the possibly null URL.
        safeExecuteFn(PageStartedEvent(this, url))
    }

    override fun onPageFinished(view: WebView, url: String?) {
        super.onPageFinished(view, url)
        safeExecuteFn(PageFinishedEvent(this, url))
    }

    override fun shouldInterceptRequest(
        view: WebView?,
        request: WebResourceRequest?,
    ): WebResourceResponse? {
        // The flag starts false, so a request is blocked only when the event sets it during
        // safeExecuteFn.
        val shouldInterceptRequest = Ref.BooleanRef()
        safeExecuteFn(InterceptRequestEvent(shouldInterceptRequest, this, request))
        return if (shouldInterceptRequest.element) {
            // Create a minimal 403 Forbidden response
            WebResourceResponse(
                "text/plain",
                "utf-8",
                403,
                "Forbidden",
                mapOf("Content-Type" to "text/plain"),
                ByteArrayInputStream(ByteArray(0)),
            )
        } else {
            super.shouldInterceptRequest(view, request)
        }
    }

    override fun onLoadResource(view: WebView?, url: String?) {
        super.onLoadResource(view, url)
        safeExecuteFn(ResourceLoadedEvent(url))
    }
}
