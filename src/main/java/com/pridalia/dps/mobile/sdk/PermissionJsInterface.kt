/*
 * Lets WebView JavaScript call checkPermissions, which passes the fragment and callback to
 * PermissionHelper.sendPermissionStatus to report permission status.
 */
package com.pridalia.dps.mobile.sdk

import android.webkit.JavascriptInterface

import com.pridalia.dps.mobile.sdk.bridge.controller.BridgeFragment


class PermissionJsInterface(private val fragment: BridgeFragment, private val callback: (String) -> Unit) : PermissionBridge {


    @JavascriptInterface
    override fun checkPermissions() {
        PermissionHelper.sendPermissionStatus(fragment, callback)
    }
}
