/*
 * Holds what the storage coroutines and message actions need: they post answers to webView through
 * handler and read and write through secureStore and context.
 */
package com.jaltevia.pinwheel_android.webview

import android.content.Context
import android.os.Handler
import android.webkit.WebView
import com.jaltevia.pinwheel_android.PinwheelFragment
import java.lang.ref.WeakReference

/** The app's side of the link page: its WebView, the main thread's handler and the secure store. */
class WebBridge(
    val context: Context,
    val webView: WebView,
    private val fragmentRef: WeakReference<PinwheelFragment>?,
    val handler: Handler,
    val secureStore: SecureKeyValueStore,
) {
    /**
     * Read anew on each access, so it gives null once the fragment is collected or when no
     * reference was given.
     */
    val fragment: PinwheelFragment? get() = fragmentRef?.get()
}
