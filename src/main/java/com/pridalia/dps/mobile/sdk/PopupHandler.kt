/*
 * Lets the page close the bridge fragment; JavaScript calls arrive off the main thread, so the
 * dismissal is posted to the main looper and tolerates saved state.
 */
package com.pridalia.dps.mobile.sdk

import android.os.Handler
import android.os.Looper
import android.webkit.JavascriptInterface
import com.pridalia.dps.mobile.sdk.bridge.controller.BridgeFragment

/** Closes the bridge (popup or view) when the page asks. */
class PopupHandler(private val fragment: BridgeFragment) : PopupApi {
    @JavascriptInterface
    override fun dismissPopup() {
        Handler(Looper.getMainLooper()).post { fragment.dismissAllowingStateLoss() }
    }
}
