package com.jaltevia.pinwheel_android.webview

import android.Manifest
import android.content.DialogInterface
import android.content.pm.PackageManager
import android.webkit.PermissionRequest
import android.webkit.WebChromeClient
import android.webkit.WebView
import androidx.appcompat.app.AlertDialog
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import com.jaltevia.pinwheel_android.PinwheelFragment

/**
 * Handles camera permission requests from the WebView using the singular
 * `request` object that arrives with [PermissionRequest].
 */
class PermissionChromeClient(private val webView: WebView) : WebChromeClient() {

    companion object {
        /**
         * This does not grant anything itself. The fragment asks the system for the camera
         * permission and answers the request.
         */
        private fun grantCameraPermission(
            pinwheelFragment: PinwheelFragment,
            request: PermissionRequest,
            dialog: DialogInterface,
            which: Int,
        ) {
            pinwheelFragment.requestWebkitCameraPermission(request)
            dialog.dismiss()
        }

        /**
         * Denying tells the page the camera is unavailable rather than leaving its request
         * pending.
         */
        private fun denyCameraPermission(request: PermissionRequest, dialog: DialogInterface, which: Int) {
            request.deny()
            dialog.dismiss()
        }
    }

    override fun onPermissionRequest(request: PermissionRequest) {
        // If no fragment and activity can be resolved from the WebView's context, this returns
        // without granting or denying the request.
        val (pinwheelFragment, pinwheelActivity) = BridgeUtils.resolveFragmentAndActivity(webView.context)
            ?: return

        // Only the Android camera permission is checked, and only video capture is granted,
        // whatever other resources the page asked for.
        if (ContextCompat.checkSelfPermission(pinwheelActivity, Manifest.permission.CAMERA) ==
            PackageManager.PERMISSION_GRANTED
        ) {
            // Permission is already granted, proceed with the request
            request.grant(arrayOf(PermissionRequest.RESOURCE_VIDEO_CAPTURE))
            return
        }

        // Explain the camera requirement before asking for the permission again
        if (ActivityCompat.shouldShowRequestPermissionRationale(
                pinwheelActivity,
                Manifest.permission.CAMERA,
            )
        ) {
            // The rationale check is true only after the user has declined before. OK hands the
            // request to the fragment, and No Thanks or a dismissal without a button (back, a tap
            // outside) denies it, so every dialog path answers the request.
            AlertDialog.Builder(pinwheelActivity)
                .setTitle("Camera Permission Required")
                .setMessage("This app needs access to your camera for for identity verification. Without camera access, verification will not be completed.")
                .setPositiveButton("OK") { dialog, which -> // Request permission on positive button click
                    grantCameraPermission(pinwheelFragment, request, dialog, which)
                }
                .setNegativeButton("No Thanks") { dialog, which -> // Deny permission on negative button click
                    denyCameraPermission(request, dialog, which)
                }
                .setOnCancelListener { request.deny() }
                .create()
                .show()
            return  // Return here as we are waiting for the dialog's response
        }
        // This covers the first request, or when no rationale is needed. The fragment takes the
        // pending request so it can answer it once the system prompt returns.
        pinwheelFragment.requestWebkitCameraPermission(request)
    }

}
