/*
 * Declares a checkPermissions callback that a WebView can expose to JavaScript.
 */
package com.pridalia.dps.mobile.sdk;

import android.webkit.JavascriptInterface;

public interface PermissionBridge {
    @JavascriptInterface
    void checkPermissions();
}
