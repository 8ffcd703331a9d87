/*
 * Shared helpers that build the link container, carry messages between the app and the page, and
 * carry out what the page asks for. createWebContainer makes a PinwheelWebContainer and loads the
 * link page with the session values in its query. Every answer then goes through postToPage, which
 * wraps an action and payload in a PINWHEEL_INTERNAL_COMM_DOWN message and runs window.postMessage
 * on the handler's thread, the main thread by default. The other functions serve the page's
 * messages: fragment lookup and visibility, URL checks, device details, the settings screen, HTTP
 * requests made off the main thread, and passing Homer's exit and events down.
 */
package com.jaltevia.pinwheel_android.webview

import android.content.Context
import android.content.ContextWrapper
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.view.View
import android.webkit.WebView
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.fragment.app.FragmentActivity
import androidx.fragment.app.FragmentManager
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.jaltevia.pinwheel_android.PinwheelEventListener
import com.jaltevia.pinwheel_android.PinwheelFragment
import com.jaltevia.pinwheel_android.internal.model.PinwheelEdgeRequestPayload
import com.jaltevia.pinwheel_android.internal.model.PinwheelEdgeXMRequestPayload
import io.torbetia.scribeupsdk.data.models.SubscriptionManagerError
import java.io.IOException
import java.lang.ref.WeakReference
import java.net.HttpURLConnection
import java.net.URL
import kotlin.concurrent.thread

/** What the link fragment, its container and the page's messages share. */
object BridgeUtils {
    /** The link page; its query carries the token, sdk, version and options. */
    const val LINK_URL = "https://link.pinwheel.example/"
    /**
     * One instance serves every post; postToPage uses it to turn any payload into a JSON tree.
     */
    private val gson = Gson()

    fun createWebContainer(
        context: Context,
        linkToken: String,
        eventListener: PinwheelEventListener?,
        sdk: String,
        version: String,
        reactNativeVersion: String?,
        handleInsets: Boolean,
        handleErrorMessages: Boolean,
        useDarkMode: Boolean,
        fragmentRef: WeakReference<PinwheelFragment>?,
    ): PinwheelWebContainer {
        // fragmentRef may be null; the container then has no fragment to ask for permissions.
        val container = PinwheelWebContainer(context, fragmentRef, handleErrorMessages)
        if (handleInsets) {
            // Pads the container by the system bar sizes so the page is not drawn under the status
            // or navigation bar; the insets are returned unchanged.
            ViewCompat.setOnApplyWindowInsetsListener(container) { view, insets ->
                val bars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
                view.setPadding(bars.left, bars.top, bars.right, bars.bottom)
                insets
            }
        }
        // appendQueryParameter encodes each value, so a token with reserved characters stays a
        // single parameter; dark_mode goes as true or false.
        val url = Uri.parse(LINK_URL).buildUpon()
            .appendQueryParameter("link_token", linkToken)
            .appendQueryParameter("sdk", sdk)
            .appendQueryParameter("version", version)
            .appendQueryParameter("dark_mode", useDarkMode.toString())
        // A null version leaves the parameter out entirely rather than sending it empty.
        reactNativeVersion?.let { url.appendQueryParameter("react_native_version", it) }
        container.webView.loadUrl(url.build().toString())
        return container
    }

    /** Posts a message down to the page's window, on the handler's (main) thread. */
    fun postToPage(webView: WebView, action: String, payload: Any?, handler: Handler = Handler(Looper.getMainLooper())) {
        val message = JsonObject()
        message.addProperty("type", "PINWHEEL_INTERNAL_COMM_DOWN")
        message.addProperty("action", action)
        message.add("payload", gson.toJsonTree(payload))
        // The JsonObject's toString is JSON and so a valid JavaScript literal, and '*' delivers it
        // whatever the page's origin. evaluateJavascript must run on the WebView's thread, so
        // posting through the handler lets handleEdgeRequest call this from its background thread.
        handler.post { webView.evaluateJavascript("window.postMessage($message, '*')", null) }
    }

    /** The PinwheelFragment shown in the activity the context belongs to, and that activity. */
    fun resolveFragmentAndActivity(context: Context): Pair<PinwheelFragment, FragmentActivity>? {
        var base = context
        // Unwraps ContextWrapper layers until an activity is reached; a context that is neither
        // stops the loop, and the cast below then gives null.
        while (base !is FragmentActivity && base is ContextWrapper) base = base.baseContext
        val activity = base as? FragmentActivity ?: return null
        return findFragment(activity.supportFragmentManager)?.let { it to activity }
    }

    /**
     * Depth-first: a PinwheelFragment at a level is returned at once, otherwise each fragment's
     * child manager is searched, and the first match in fragments order wins.
     */
    private fun findFragment(manager: FragmentManager): PinwheelFragment? =
        manager.fragments.firstNotNullOfOrNull { it as? PinwheelFragment ?: findFragment(it.childFragmentManager) }

    /** An http(s) URL with a host. */
    fun isValidUrl(url: String): Boolean {
        val parsed = try { URL(url) } catch (e: IOException) { return false }
        return (parsed.protocol == "https" || parsed.protocol == "http") && parsed.host.isNotEmpty()
    }

    /** The URL's host and each domain above it, e.g. login.example.com, example.com. */
    fun buildUrlChain(url: String): List<String> {
        // For login.example.com the labels are [login, example, com]; indices 0 and 1 give
        // login.example.com and example.com, so the bare last label is never listed. A
        // single-label host such as localhost gives an empty range, and ifEmpty returns
        // [localhost]. Text that does not parse throws MalformedURLException out of this function.
        val labels = URL(url).host.split('.')
        return (0 until labels.size - 1).map { labels.drop(it).joinToString(".") }.ifEmpty { labels }
    }

    /** Answers the page's analytics request with the device and app it runs on. */
    fun openAnalytics(context: Context, webView: WebView) {
        // Goes to the main thread through postToPage's default handler; apiLevel is sent as a
        // number, the other values as strings.
        postToPage(webView, "analytics_request", mapOf(
            "platform" to "android",
            "osVersion" to Build.VERSION.RELEASE,
            "apiLevel" to Build.VERSION.SDK_INT,
            "manufacturer" to Build.MANUFACTURER,
            "model" to Build.MODEL,
            "appId" to context.packageName,
        ))
    }

    /** Opens the app's page in the system settings (e.g. to allow the camera after a refusal). */
    fun openSetos(context: Context, webView: WebView) {
        // The package: URI selects this app's details screen; FLAG_ACTIVITY_NEW_TASK lets the
        // start succeed even when the WebView's context is not an activity.
        val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", context.packageName, null))
        webView.context.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    }

    /** Posts the page's message to its own window. */
    fun sendXmRequest(webView: WebView, payload: PinwheelEdgeXMRequestPayload) {
        // Unlike postToPage this posts the message as it is, without the internal wrapper, on the
        // caller's thread; a null message is inlined as the text null.
        webView.evaluateJavascript("window.postMessage(${payload.message}, '*')", null)
    }

    /**
     * Makes the page's HTTP request on a background thread and answers the page through the handler
     * with the id, status and body, or the error.
     */
    fun handleEdgeRequest(context: Context, webView: WebView, handler: Handler, payload: PinwheelEdgeRequestPayload) {
        // Each call starts its own thread, so answers can arrive in any order and the page matches
        // them by id.
        thread(name = "${context.packageName}.edge_request") {
            val answer = JsonObject()
            // A null id is written as JSON null, so the answer always has an id key.
            answer.addProperty("id", payload.id)
            try {
                val connection = URL(payload.url).openConnection() as HttpURLConnection
                // A null method means GET; an unknown method makes the setter throw
                // ProtocolException, an IOException, which lands in the catch.
                connection.requestMethod = payload.method ?: "GET"
                payload.headers?.forEach { (name, value) -> connection.setRequestProperty(name, value) }
                payload.body?.let { body ->
                    connection.doOutput = true
                    connection.outputStream.use { it.write(body.toByteArray()) }
                }
                // Reading responseCode sends the request. Status 400 or above reads errorStream,
                // e.g. for 404, and errorStream may be null, which gives a null body.
                val status = connection.responseCode
                answer.addProperty("status", status)
                val stream = if (status < 400) connection.inputStream else connection.errorStream
                answer.addProperty("body", stream?.bufferedReader()?.use { it.readText() })
            } catch (e: IOException) {
                // The error replaces the body; status stays in the answer if it had already been
                // read.
                answer.addProperty("error", e.toString())
            }
            // Sent through the caller's handler, which moves the answer back to the WebView's
            // thread.
            postToPage(webView, "edge_request", answer, handler)
        }
    }

    /** Closes the link: the page stops and the fragment leaves its host. */
    fun closeBrowser(fragment: PinwheelFragment?, webView: WebView) {
        webView.stopLoading()
        // isAdded guards parentFragmentManager, which throws for a fragment not attached; commit
        // runs the removal asynchronously.
        if (fragment?.isAdded == true) fragment.parentFragmentManager.beginTransaction().remove(fragment).commit()
    }

    /**
     * Both act only when the fragment and its view exist; otherwise they do nothing.
     */
    fun showBrowser(fragment: PinwheelFragment?) {
        fragment?.view?.visibility = View.VISIBLE
    }

    fun hideBrowser(fragment: PinwheelFragment?) {
        // GONE, not INVISIBLE, so the hidden link takes no room in the layout.
        fragment?.view?.visibility = View.GONE
    }

    /** Tells the page that Homer closed, with its error if it had one. */
    fun showError(webView: WebView, error: SubscriptionManagerError?) {
        // Gson is reflective; with its default settings a null error is dropped, leaving the
        // payload as an empty object.
        postToPage(webView, "homer_exited", mapOf("error" to error))
    }

    /** Hands one of Homer's events (JSON) to the page. */
    fun sendEventJson(webView: WebView, json: String) {
        // Parsed so the event goes down as an object, not a quoted string; malformed JSON throws
        // JsonSyntaxException here.
        postToPage(webView, "homer_event", JsonParser.parseString(json))
    }
}
