/*
 * Hosts the link page and wires its WebView to the app. init sets the settings, both clients, the
 * JavaScript interface and the download listener before createWebContainer loads any URL. The
 * bridge objects share this container's WebView, main-thread handler and FileDownloader through
 * one BridgeContext. Page messages arrive on a WebView background thread, move to the main thread,
 * and are parsed and dispatched there. Location reports and failures go back through
 * BridgeUtils.postToPage.
 */
package com.jaltevia.pinwheel_android.webview

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.webkit.JavascriptInterface
import android.webkit.URLUtil
import android.webkit.WebView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.google.gson.Gson
import com.google.gson.JsonParser
import com.jaltevia.pinwheel_android.PinwheelFragment
import com.jaltevia.pinwheel_android.internal.model.PinwheelLocationLoadResponse
import com.jaltevia.pinwheel_android.internal.model.PinwheelUrlDownloadRequestPayload
import java.lang.ref.WeakReference

/**
 * The link page's view: the edge banner (the host of the page) above the WebView. The page talks to
 * the app through this container's JavaScript interface, [JS_NAME].postMessage(json), with JSON
 * holding type, action and payload; each message runs as a [BridgeMessageAction] on the main thread.
 */
@SuppressLint("ViewConstructor", "SetJavaScriptEnabled")
class PinwheelWebContainer(
    context: Context,
    private val fragmentRef: WeakReference<PinwheelFragment>?,
    private val handleErrorMessages: Boolean,
) : LinearLayout(context) {
    val webView = WebView(context)
    private val edgeBanner = TextView(context)
    private val mainHandler = Handler(Looper.getMainLooper())
    private val fileDownloader = FileDownloader(context)
    private val bridgeContext = BridgeContext(
        Gson(),
        WebBridge(context, webView, fragmentRef, mainHandler, SecureKeyValueStore(context)),
        HomerController(webView, this, fragmentRef, true),
        fileDownloader,
    )

    init {
        orientation = VERTICAL
        addView(edgeBanner)
        // Height 0 with weight 1 lets the WebView fill whatever height the banner leaves.
        addView(webView, LayoutParams(LayoutParams.MATCH_PARENT, 0, 1f))
        webView.settings.javaScriptEnabled = true
        webView.settings.domStorageEnabled = true
        webView.webChromeClient = PermissionChromeClient(webView)
        // Cleartext requests are blocked.
        webView.webViewClient = PinwheelWebViewClient(edgeBanner, ::onLocationLoad, ::safeExecute) { request ->
            request?.url?.scheme == "http"
        }
        // Methods on this object marked @JavascriptInterface become callable from the page under
        // JS_NAME.
        webView.addJavascriptInterface(this, JS_NAME)
        // The user agent and length are ignored; the name comes from Content-Disposition, the URL
        // path and the MIME type.
        webView.setDownloadListener { url, _, contentDisposition, mimeType, _ ->
            val fileName = URLUtil.guessFileName(url, contentDisposition, mimeType)
            val download = DownloadRequestAction(fileDownloader, PinwheelUrlDownloadRequestPayload(url, fileName))
            // Without a fragment there is no one to ask, so the download runs at once.
            val fragment = fragmentRef?.get()
            // Below Android 10 writing to Downloads needs the storage permission.
            if (fragment != null && Build.VERSION.SDK_INT < Build.VERSION_CODES.Q &&
                ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED
            ) {
                fragment.requestStoragePermission(download)
            } else {
                download()
            }
        }
    }

    @JavascriptInterface
    fun postMessage(message: String) {
        // Moves parsing and dispatch to the main thread, where WebView and fragment calls belong;
        // the handler's queue keeps messages in arrival order.
        mainHandler.post {
            safeExecute {
                // Malformed JSON, a non-object, or a missing type, where get gives null and
                // asString then throws, is logged and reported, not left to crash; both
                // {"type":"X"} and {"type":"X","action":null} give a null action.
                val json = JsonParser.parseString(message).asJsonObject
                val action = json.get("action")?.takeUnless { it.isJsonNull }?.asString
                BridgeMessageAction(json, bridgeContext, json.get("type").asString, action).invoke()
            }
        }
    }

    private fun onLocationLoad(response: PinwheelLocationLoadResponse, shouldThrow: Boolean) {
        val payload = bridgeContext.gson.toJsonTree(response).asJsonObject
        payload.addProperty("shouldThrow", shouldThrow)
        BridgeUtils.postToPage(webView, "location_load", payload, mainHandler)
    }

    /** Runs a page event; a failure is logged and, with handleErrorMessages, reported to the page. */
    private fun safeExecute(event: () -> Unit) {
        // Only Exception is caught; Errors still propagate.
        try {
            event()
        } catch (e: Exception) {
            Log.e("Pinwheel", "Page event failed", e)
            // A null message is dropped by Gson's defaults, leaving an empty payload.
            if (handleErrorMessages) BridgeUtils.postToPage(webView, "error", mapOf("message" to e.message), mainHandler)
        }
    }

    companion object {
        const val JS_NAME = "PinwheelAndroid"
    }
}
