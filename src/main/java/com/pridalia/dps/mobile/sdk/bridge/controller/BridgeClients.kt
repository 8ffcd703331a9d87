/*
 * Wires the bridge WebView's clients to its fragment: page starts and finishes toggle the progress
 * bar, and network and HTTP errors both go to handleWebViewError. WebViewErrorHandler is a
 * function object the error path runs later to report the failed URL to the host through
 * Bridge.genericTag under HTTP_ERROR.
 */
package com.pridalia.dps.mobile.sdk.bridge.controller

import android.graphics.Bitmap
import android.view.View
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient

/** The bridge WebView's chrome client. */
class BridgeChromeClient : WebChromeClient()

/** Shows the loader while a page loads and hands load errors to the fragment. */
class BridgeWebViewClient(webView: WebView, private val fragment: BridgeFragment) : WebViewClient() {
    override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
        // Safe calls make a callback that lands after the view is gone do nothing.
        fragment.binding?.progressBar?.visibility = View.VISIBLE
    }

    override fun onPageFinished(view: WebView?, url: String?) {
        fragment.binding?.progressBar?.visibility = View.GONE
    }

    override fun onReceivedError(view: WebView?, request: WebResourceRequest?, error: WebResourceError?) {
        // Both error callbacks fire for sub-resources too, not only the main page.
        fragment.handleWebViewError(request)
    }

    override fun onReceivedHttpError(view: WebView?, request: WebResourceRequest?, errorResponse: WebResourceResponse?) {
        fragment.handleWebViewError(request)
    }
}

/** Run when the load error alert is closed: tells the host of the failed URL. */
class WebViewErrorHandler(private val request: WebResourceRequest) : () -> Unit {
    override fun invoke() {
        Bridge.genericTag.getValue("HTTP_ERROR", request.url.toString())
    }
}
