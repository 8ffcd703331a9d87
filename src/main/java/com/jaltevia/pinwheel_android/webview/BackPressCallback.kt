/*
 * Sends the system back press to the link page's history first, and otherwise on to the activity.
 */
package com.jaltevia.pinwheel_android.webview

import androidx.activity.OnBackPressedCallback

/**
 * Back goes back in the link page while it has history; otherwise the press passes on to the
 * activity's other callbacks.
 */
class BackPressCallback(private val container: PinwheelWebContainer) : OnBackPressedCallback(true) {
    override fun handleOnBackPressed() {
        val webView = container.webView
        if (webView.canGoBack()) return webView.goBack()
        val activity = BridgeUtils.resolveFragmentAndActivity(container.context)?.second ?: return
        // Disabled so the dispatcher skips this callback and reaches the next one; without this
        // step onBackPressed would call straight back here.
        isEnabled = false
        activity.onBackPressedDispatcher.onBackPressed()
        isEnabled = true
    }
}
