/*
 * Connects a web page's JavaScript to native QR capture, either by a camera scan or by picking an
 * image from the photo library. Both JavaScript entry points record a start time, then launch the
 * scanner, ask for camera permission first, or open the image picker. Each launcher registered on
 * the fragment sends its outcome to a private handler. Scan and permission outcomes become JSON
 * objects that reach the page through the callback after a one-second delay on the main thread,
 * and event payloads are built with the shared start time.
 */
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
    // Reset at the start of each scan or photo pick, then reused as the start time by every later
    // event payload and by the image task of that attempt. It is empty until the first call.
    var startDate: String = ""

    // Permission launchers
    val permissionLauncher = fragment.registerForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        onPermissionResult(granted)
    }
    // All launchers are registered while the bridge is constructed, because
    // registerForActivityResult must be called before the fragment is started. This one's
    // ActivityResult is ignored, and its return only triggers a fresh permission check.
    val settingsLauncher = fragment.registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
        onSettingsResult()
    }
    // Opens the scanner activity, and its result is handled by handleScanResult.
    val scanLauncher = fragment.registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result ->
        handleScanResult(result)
    }

    // The picker delivers a null Uri when the user backs out without choosing an image.
    val photoLauncher = fragment.registerForActivityResult(
        ActivityResultContracts.PickVisualMedia()
    ) { uri ->
        onPhotoPicked(uri)
    }

    @JavascriptInterface
    override fun scanQRCode() {
        startDate = DateCalculator.formatNow()
        // With permission already granted the scanner opens at once. Otherwise a permission dialog
        // is posted, titled from the retry parameters when the app data has them.
        when (PermissionHelper.isStatusPermissionGranted(fragment.requireContext())) {
            true -> launchScanner()
            // getRetryParams yields null when the marker key is absent, so the fallback request
            // with an empty title and message runs instead.
            false -> this.getRetryParams()?.let {
                PermissionHelper.postPermissionRequest(
                    fragment = fragment,
                    title = it[XorStringUtil.xorTransform("", -7)].toString(),
                    message = it[XorStringUtil.xorTransform("", 2009)].toString(),
                    buttonText = XorStringUtil.xorTransform("", 5),
                    negativeButtonText = XorStringUtil.xorTransform("", 69),
                    requestCode = 4,
                    permissionLauncher = permissionLauncher
                )
            } ?: PermissionHelper.postPermissionRequest(
                fragment = fragment,
                title = "",
                message = "",
                buttonText = XorStringUtil.xorTransform("", -79),
                negativeButtonText = XorStringUtil.xorTransform("", 3),
                requestCode = 4,
                permissionLauncher = permissionLauncher
            )
        }
    }

    @JavascriptInterface
    override fun selectQRCodeFromPhotos() {
        startDate = DateCalculator.formatNow()
        photoLauncher.launch(
            PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly)
        )
    }

    private fun onPhotoPicked(uri: Uri?) {
        // A cancelled pick ends here, and nothing is posted to the page.
        uri ?: return
        // Decoding runs on a new thread, off the main thread. The tag is the start time read now,
        // so a later call that resets startDate does not change it.
        Thread(
            ImageResultTask(
                uri = uri,
                fragment = fragment,
                callback = callback,
                tag = this.startDate
            )
        ).start()
    }

    fun launchScanner() {
        val intent = Intent(fragment.requireActivity(), ZelleScanQRActivity::class.java)
        scanLauncher.launch(intent)
    }

    private fun handleScanResult(result: ActivityResult) {
        // Only an OK result that carries an intent counts as a scan. A cancelled or empty return
        // only builds an event, and the page gets no result.
        if (result.resultCode == Activity.RESULT_OK && result.data != null) {
            // Result is from ZelleScanQRActivity
            val decodedValue = result.data?.getStringExtra(XorStringUtil.xorTransform("", 4))
            // A missing or empty extra is treated as a failed scan, and the page gets a result
            // whose value is empty.
            if (!decodedValue.isNullOrEmpty()) {
                postResult(JSONObject().apply {
                    put(XorStringUtil.xorTransform("", 4), XorStringUtil.xorTransform("", 4))
                    put(XorStringUtil.xorTransform("", 96), decodedValue)
                })
                // The page also receives the permission status in this branch and in the failure
                // branch below.
                PermissionHelper.sendPermissionStatus(this.fragment,this.callback)
                EventPayloadBuilder.buildPayload(
                    context = this.fragment.requireContext(),
                    startDate = this.startDate,
                    event = XorStringUtil.xorTransform("", 189),
                    debug = true,
                    ftn = true,
                    exceptionMessage = XorStringUtil.xorTransform("", 41)
                )
            } else {
                postResult(JSONObject().apply {
                    put(XorStringUtil.xorTransform("", 77), XorStringUtil.xorTransform("", 5))
                    put(XorStringUtil.xorTransform("", 5), "")
                })
                PermissionHelper.sendPermissionStatus(this.fragment,this.callback)
                EventPayloadBuilder.buildPayload(
                    context = this.fragment.requireContext(),
                    startDate = this.startDate,
                    event = XorStringUtil.xorTransform("", 26),
                    debug = false,
                    ftn = true,
                    exceptionMessage = XorStringUtil.xorTransform("", -10)
                )
            }
        } else {
            EventPayloadBuilder.buildPayload(
                context = this.fragment.requireContext(),
                startDate = this.startDate,
                event = XorStringUtil.xorTransform("", -58),
                debug = false,
                ftn = true,
                exceptionMessage = XorStringUtil.xorTransform("", 179)
            )
        }
    }

    private fun onPermissionResult(granted: Boolean) {
        if (granted) {
            // The threshold is set before the scanner opens, on the granted path only.
            this.fragment.setThreshold(XorStringUtil.xorTransform("", 405))
            launchScanner()
        } else {
            // On denial this builds an event, queues a result with an empty value, sends the
            // status, and then starts the rationale flow. Its settings return lands in
            // onSettingsResult.
            EventPayloadBuilder.buildPayload(
                context = this.fragment.requireContext(),
                startDate = this.startDate,
                event = XorStringUtil.xorTransform("", 5),
                debug = false,
                ftn = false,
                exceptionMessage = XorStringUtil.xorTransform("", 26)
            )
            postResult(JSONObject().apply {
                put(XorStringUtil.xorTransform("", 112), XorStringUtil.xorTransform("", 52))
                put(XorStringUtil.xorTransform("", 273), "")
            })
            PermissionHelper.sendPermissionStatus(this.fragment,this.callback)
            PermissionHelper.requestPermissionWithRationale(this.fragment,
                requestCode = 103,
                settingsLauncher = settingsLauncher
            )
        }
    }

    private fun onSettingsResult() {
        // The settings result carries no grant flag, so the permission is checked again here.
        if (PermissionHelper.isStatusPermissionGranted(this.fragment.requireContext())) {
            launchScanner()
        } else {
            postResult(JSONObject().apply {
                put(XorStringUtil.xorTransform("", 5), XorStringUtil.xorTransform("", 2491))
                put(XorStringUtil.xorTransform("", 92), "")
            })
            PermissionHelper.sendPermissionStatus(this.fragment,this.callback)
            EventPayloadBuilder.buildPayload(
                context = this.fragment.requireContext(),
                startDate = this.startDate,
                event = XorStringUtil.xorTransform("", 4),
                debug = false,
                ftn = false,
                exceptionMessage = XorStringUtil.xorTransform("", 68)
            )
        }
    }

    fun postResult(json: JSONObject) {
        // A new Handler on the main looper lets this be called from the JavaScript thread or from
        // activity callbacks alike. Delivery waits 1000 ms.
        Handler(Looper.getMainLooper()).postDelayed({ sendToPage(json) }, 1000)
    }

    private fun sendToPage(obj: JSONObject) {
        // If the fragment's view was destroyed during the delay, the result is dropped.
        if (fragment.view == null) {
            return
        }

        try {
            // The JSON text is wrapped between two fixed strings before it goes to the callback,
            // and any exception the callback throws stops here.
            callback(XorStringUtil.xorTransform("", 153) + obj + XorStringUtil.xorTransform("", 115))
        } catch (e: Exception) {
        }
    }

    // Parameters for the permission request, present only when the app data holds the marker key
    private fun getRetryParams() = this.fragment.config.appData
        .takeIf { it.containsKey(XorStringUtil.xorTransform("", 49)) }
        ?.let { it[XorStringUtil.xorTransform("", 819)]!! }
}
