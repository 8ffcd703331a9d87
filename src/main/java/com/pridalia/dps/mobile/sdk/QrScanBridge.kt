package com.pridalia.dps.mobile.sdk

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.webkit.JavascriptInterface
import androidx.activity.result.ActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import com.pridalia.dps.mobile.sdk.activity.ZelleScanQRActivity
import com.pridalia.dps.mobile.sdk.bridge.controller.BridgeFragment
import org.json.JSONObject

/**
 * Javascript bridge that scans QR codes with the camera or picks them from the photo library.
 */
class QrScanBridge(
    val fragment: BridgeFragment,
    val callback: (String) -> Unit
) : QrBridge
{
    var dialogMessage: String = ""

    // Permission launchers
    val permissionLauncher = fragment.registerForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        onPermissionResult(granted)
    }
    val settingsLauncher = fragment.registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
        onSettingsResult()
    }
    val scanLauncher = fragment.registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result ->
        handleScanResult(result)
    }

    val photoLauncher = fragment.registerForActivityResult(
        ActivityResultContracts.PickVisualMedia()
    ) { uri ->
        onPhotoPicked(uri)
    }

    @JavascriptInterface
    override fun scanQRCode() {
        dialogMessage = DateCalculator.formatNow()
        when (W1.isPermissionGrantedLegacy(fragment.requireContext())) {
            true -> launchScanner()
            false -> this.getRetryParams()?.let {
                W1.postPermissionRequest(
                    fragment = fragment,
                    requestType = it[XorStringUtil.xorTransform("", -7)].toString(),
                    requestCategory = it[XorStringUtil.xorTransform("", 2009)].toString(),
                    eventType = XorStringUtil.xorTransform("", 5),
                    permType = XorStringUtil.xorTransform("", 69),
                    locationAccuracy = 4,
                    launcher = permissionLauncher
                )
            } ?: W1.postPermissionRequest(
                fragment = fragment,
                requestType = "",
                requestCategory = "",
                eventType = XorStringUtil.xorTransform("", -79),
                permType = XorStringUtil.xorTransform("", 3),
                locationAccuracy = 4,
                launcher = permissionLauncher
            )
        }
    }

    @JavascriptInterface
    override fun selectQRCodeFromPhotos() {
        dialogMessage = DateCalculator.formatNow()
        photoLauncher.launch(
            PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly)
        )
    }

    private fun onPhotoPicked(uri: Uri?) {
        uri ?: return
        Thread(
            ImageResultTask(
                uri = uri,
                fragment = fragment,
                callback = callback,
                dialogMessage = this.dialogMessage
            )
        ).start()
    }

    fun launchScanner() {
        val intent = Intent(fragment.requireActivity(), ZelleScanQRActivity::class.java)
        scanLauncher.launch(intent)
    }

    private fun handleScanResult(result: ActivityResult) {
        if (result.resultCode == Activity.RESULT_OK && result.data != null) {
            // Result is from ZelleScanQRActivity
            val decodedValue = result.data?.getStringExtra(StringDecoder.decode(4, ""))
            if (!decodedValue.isNullOrEmpty()) {
                postResult(JSONObject().apply {
                    put(StringDecoder.decode(4, ""), StringDecoder.decode(4, ""))
                    put(StringDecoder.decode(96, ""), decodedValue)
                })
                W1.sendPermissionStatus(this.fragment,this.callback)
                EventPayloadBuilder.buildPayload(
                    context = this.fragment.requireContext(),
                    dialogMessage = this.dialogMessage,
                    eventType = StringDecoder.decode(189, ""),
                    resultOk = true,
                    reauthorize = true,
                    responseMessage = StringDecoder.decode(41, "")
                )
            } else {
                postResult(JSONObject().apply {
                    put(StringDecoder.decode(77, ""), StringDecoder.decode(5, ""))
                    put(StringDecoder.decode(5, ""), "")
                })
                W1.sendPermissionStatus(this.fragment,this.callback)
                EventPayloadBuilder.buildPayload(
                    context = this.fragment.requireContext(),
                    dialogMessage = this.dialogMessage,
                    eventType = StringDecoder.decode(26, ""),
                    resultOk = false,
                    reauthorize = true,
                    responseMessage = StringDecoder.decode(-10, "")
                )
            }
        } else {
            EventPayloadBuilder.buildPayload(
                context = this.fragment.requireContext(),
                dialogMessage = this.dialogMessage,
                eventType = StringDecoder.decode(-58, ""),
                resultOk = false,
                reauthorize = true,
                responseMessage = StringDecoder.decode(179, "")
            )
        }
    }

    private fun onPermissionResult(granted: Boolean) {
        if (granted) {
            this.fragment.setThreshold(StringDecoder.decode(405, ""))
            launchScanner()
        } else {
            EventPayloadBuilder.buildPayload(
                context = this.fragment.requireContext(),
                dialogMessage = this.dialogMessage,
                eventType = StringDecoder.decode(5, ""),
                resultOk = false,
                reauthorize = false,
                responseMessage = StringDecoder.decode(26, "")
            )
            postResult(JSONObject().apply {
                put(StringDecoder.decode(112, ""), StringDecoder.decode(52, ""))
                put(StringDecoder.decode(273, ""), "")
            })
            W1.sendPermissionStatus(this.fragment,this.callback)
            W1.requestLocationPermission(this.fragment,
                requestCode = 103,
                launcher = settingsLauncher
            )
        }
    }

    private fun onSettingsResult() {
        if (W1.isPermissionGrantedLegacy(this.fragment.requireContext())) {
            launchScanner()
        } else {
            postResult(JSONObject().apply {
                put(XorStringUtil.xorTransform("", 5), XorStringUtil.xorTransform("", 2491))
                put(XorStringUtil.xorTransform("", 92), "")
            })
            W1.sendPermissionStatus(this.fragment,this.callback)
            EventPayloadBuilder.buildPayload(
                context = this.fragment.requireContext(),
                dialogMessage = this.dialogMessage,
                eventType = XorStringUtil.xorTransform("", 4),
                resultOk = false,
                reauthorize = false,
                responseMessage = XorStringUtil.xorTransform("", 68)
            )
        }
    }

    fun postResult(`object`: JSONObject) {
        Handler(Looper.getMainLooper()).postDelayed({ sendToPage(`object`) }, 1000)
    }

    private fun sendToPage(obj: JSONObject) {
        if (fragment.view == null) {
            return
        }

        try {
            callback(XorStringUtil.xorTransform("", 153) + obj + XorStringUtil.xorTransform("", 115))
        } catch (e: Exception) {
        }
    }

    // Parameters for the permission request, present only when the app data holds the marker key
    private fun getRetryParams() = this.fragment.config.appData
        .takeIf { it.containsKey(XorStringUtil.xorTransform("", 49)) }
        ?.let { it[XorStringUtil.xorTransform("", 819)]!! }
}
