/*
 * Exposes one object to WebView JavaScript whose annotated methods each forward straight to one of
 * nine helper objects, all built once at construction from the same fragment. Six helpers also
 * receive the callback, so their results can reach the page through it, while the share, popup and
 * session helpers get only the fragment. No method adds logic of its own: return values and
 * exceptions are the helper's, and the interfaces on the class fix the signatures JavaScript can
 * call.
 */
package com.pridalia.dps.mobile.sdk

import android.app.Activity
import android.webkit.JavascriptInterface

import com.pridalia.dps.mobile.sdk.bridge.controller.BridgeFragment

import java.text.ParseException

import org.json.JSONException

class BridgeMessageHandler(
    val activity: Activity?,
    val fragment: BridgeFragment,
    val callback: (String) -> Unit
) : NetworkInfoProvider, PermissionBridge, ContactsBridge, LocationApi, QrBridge, PhotoInterface, PhotoShareInterface, PopupApi, JsBridge {
    // Handlers the JavaScript calls are delegated to
    val deviceBridge = NetworkStatusMonitor(fragment, callback)
    /**
     * Each helper is created eagerly with the handler, so they share its lifetime and the one
     * fragment reference.
     */
    val permissionBridge = PermissionJsInterface(fragment, callback)
    val contactsBridge = ContactsBridgeImpl(fragment, callback)
    val locationBridge = LocationHandler(fragment, callback)
    val qrBridge = QrScanBridge(fragment, callback)
    val photoBridge = PhotoBridge(fragment, callback)
    /**
     * These three take no callback, so the handler's callback is never passed to them.
     */
    val shareBridge = PhotoShareBridge(fragment)
    val popupBridge = PopupHandler(fragment)
    val sessionBridge = WebBridgeImpl(fragment)

    // JavascriptInterface methods
    @JavascriptInterface
    @Throws(IllegalAccessException::class, JSONException::class)
    override fun getDeviceInfo() = deviceBridge.getDeviceInfo()

    @JavascriptInterface
    override fun checkNetworkStatus() = deviceBridge.checkNetworkStatus()

    @JavascriptInterface
    override fun checkPermissions() = permissionBridge.checkPermissions()

    @JavascriptInterface
    @Throws(ParseException::class, JSONException::class)
    override fun getContacts() = contactsBridge.getContacts()

    @JavascriptInterface
    override fun getOneContact() = contactsBridge.getOneContact()

    @JavascriptInterface
    override fun getLocation() = locationBridge.getLocation()

    /**
     * Arguments are forwarded unchanged, and the nullable ones may arrive as null from JavaScript.
     */
    @JavascriptInterface
    override fun sharePhoto(encoded: String, text: String?, subject: String?) =
        shareBridge.sharePhoto(encoded, text, subject)

    @JavascriptInterface
    override fun shareText(text: String, subject: String?) = shareBridge.shareText(text, subject)

    @JavascriptInterface
    override fun printPhoto(encoded: String, jobName: String?, text: String?) =
        shareBridge.printPhoto(encoded, jobName, text)

    @JavascriptInterface
    override fun fetchTag(tag: String) = sessionBridge.fetchTag(tag)

    /**
     * Overload of fetchTag that also takes a URL; both overloads are exposed to JavaScript under
     * the same name.
     */
    @JavascriptInterface
    override fun fetchTag(tag: String, urlStr: String) =
        sessionBridge.fetchTag(tag, urlStr)

    @JavascriptInterface
    override fun sessionTimeout() = sessionBridge.sessionTimeout()

    @JavascriptInterface
    override fun sessionTimeout(description: String) = sessionBridge.sessionTimeout(description)

    @JavascriptInterface
    override fun dismissPopup() = popupBridge.dismissPopup()

    /**
     * Width and height are passed through here with no check of their range.
     */
    @JavascriptInterface
    override fun takePhoto(width: Int, height: Int) = photoBridge.takePhoto(width, height)

    @JavascriptInterface
    override fun selectFromPhotos(width: Int, height: Int) =
        photoBridge.selectFromPhotos(width, height)

    @JavascriptInterface
    override fun scanQRCode() = qrBridge.scanQRCode()

    @JavascriptInterface
    override fun selectQRCodeFromPhotos() = qrBridge.selectQRCodeFromPhotos()
}
