/*
 * Interfaces for the bridge's device features: device and network status, contacts, location, QR
 * scanning, photos, sharing and printing, popup dismissal, tag fetching and session timeout. Every
 * method returns Unit, so no result reaches the caller as a return value. The JsBridge overloads
 * take an extra URL or description.
 */
package com.pridalia.dps.mobile.sdk

// The parts of the bridge's JavaScript interface, one for each handler that BridgeMessageHandler hands on to.

interface NetworkInfoProvider {
    fun getDeviceInfo()

    fun checkNetworkStatus()
}

interface ContactsBridge {
    fun getContacts()

    fun getOneContact()
}

interface LocationApi {
    fun getLocation()
}

interface QrBridge {
    fun scanQRCode()

    fun selectQRCodeFromPhotos()
}

interface PhotoInterface {
    fun takePhoto(width: Int, height: Int)

    fun selectFromPhotos(width: Int, height: Int)
}

interface PhotoShareInterface {
    fun sharePhoto(encoded: String, text: String?, subject: String?)

    fun shareText(text: String, subject: String?)

    fun printPhoto(encoded: String, jobName: String?, text: String?)
}

interface PopupApi {
    fun dismissPopup()
}

interface JsBridge {
    fun fetchTag(tag: String)

    fun fetchTag(tag: String, urlStr: String)

    fun sessionTimeout()

    fun sessionTimeout(description: String)
}
