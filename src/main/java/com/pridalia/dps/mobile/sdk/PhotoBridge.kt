/*
 * Lets web page script get an image, either picked from the photo picker or taken with the camera,
 * and returns it as a string built by the fragment's encodeImage through the callback. takePhoto
 * launches the camera directly when permission is held; otherwise a permission request feeds
 * permissionLauncher, whose denial branch hands settingsLauncher to the rationale so that coming
 * back can still open the camera. Each result goes through sendDelayed and then sendToCallback.
 * All four launchers are registered while the object is constructed, so it must be built while the
 * fragment can still register for results.
 */
package com.pridalia.dps.mobile.sdk

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.ImageDecoder
import android.os.Handler
import android.os.Looper
import android.webkit.JavascriptInterface
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import com.pridalia.dps.mobile.sdk.bridge.controller.BridgeFragment

class PhotoBridge(
    private val fragment: BridgeFragment,
    private val callback: (String) -> Unit
) : PhotoInterface {
    /**
     * Target size stored by each entry call and read later by the picker callback; the camera path
     * does not use it.
     */
    private var width = 0
    private var height = 0

    /**
     * On RESULT_OK, reads a Bitmap from the result extras; a missing or non-Bitmap extra makes the
     * cast throw, and a fixed message is sent instead. Any other result code, cancel included,
     * posts a permission request with code 1 and sends nothing.
     */
    private val captureLauncher =
        fragment.registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
            if (it.resultCode == Activity.RESULT_OK) {
                try {
                    val bitmap = it.data?.extras?.get(XorStringUtil.xorTransform("", 3)) as Bitmap
                    if (InputValidator.isPresent(bitmap)) {
                        sendDelayed(fragment.encodeImage(bitmap))
                    }
                } catch (ex: Exception) {
                    sendDelayed(XorStringUtil.xorTransform("", 323))
                }
            } else {
                PermissionHelper.postPermissionRequest(
                    fragment,
                    message = XorStringUtil.xorTransform("", 1325),
                    requestCode = 1
                )
            }
        }
    /**
     * A grant sets the fragment's threshold before opening the camera; a denial shows the
     * rationale, which is given settingsLauncher.
     */
    private val permissionLauncher =
        fragment.registerForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
            if (granted) {
                fragment.setThreshold(XorStringUtil.xorTransform("", 135))
                launchCamera()
            } else {
                PermissionHelper.requestPermissionWithRationale(
                    fragment,
                    106,
                    settingsLauncher
                )
            }
        }
    /**
     * Runs when the launched activity returns and re-checks permission, so the camera opens only
     * if it was granted meanwhile.
     */
    private val settingsLauncher =
        fragment.registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
            if (PermissionHelper.isPermissionGranted(fragment.requireContext())) {
                launchCamera()
            }
        }

    /**
     * A null uri or a null context sends nothing. The image is copied into a mutable RGBA_F16
     * bitmap, then stretched without filtering, so a 4000×3000 photo requested at 200×200 becomes
     * 200×200 and loses its aspect ratio.
     */
    private val pickMediaLauncher =
        fragment.registerForActivityResult(ActivityResultContracts.PickVisualMedia()) { uri ->
            // Callback is invoked after the user selects a media item or closes the
            // photo picker.
            try {
                uri?.let {
                    val source = fragment.context?.let { context ->
                        ImageDecoder.createSource(context.contentResolver, uri)
                    }
                    val bitmap = source?.let { imageSource ->
                        ImageDecoder.decodeBitmap(imageSource)
                            .copy(Bitmap.Config.RGBA_F16, true)
                    }
                    val resultBitmap =
                        bitmap?.let { Bitmap.createScaledBitmap(it, width, height, false) }
                    if (InputValidator.isPresent(resultBitmap)) {
                        val encodedImage = resultBitmap?.let { fragment.encodeImage(it) }
                        sendDelayed(encodedImage)
                    }
                }
            } catch (ex: Exception) {
                sendDelayed(XorStringUtil.xorTransform("", 3))
                ex.printStackTrace()
            }
        }

    /**
     * Callable from page JavaScript; the size is stored before launching because the picker
     * callback reads it later.
     */
    @JavascriptInterface
    override fun selectFromPhotos(width: Int, height: Int) {
        this.width = width
        this.height = height
        pickMediaLauncher.launch(
            PickVisualMediaRequest(
                ActivityResultContracts.PickVisualMedia.ImageOnly
            )
        )
    }

    /**
     * When appData has the checked key, the title and message texts come from a nested map in
     * appData; otherwise they are left blank.
     */
    @JavascriptInterface
    override fun takePhoto(width: Int, height: Int) {
        this.width = width
        this.height = height
        val context = fragment.requireContext()
        if (PermissionHelper.isPermissionGranted(context)) {
            launchCamera()
        } else {
            if (fragment.config.appData.containsKey(XorStringUtil.xorTransform("", 4))) {
                val data =
                    fragment.config.appData[XorStringUtil.xorTransform("", 174)]
                PermissionHelper.postPermissionRequest(
                    fragment,
                    data!![XorStringUtil.xorTransform("", 159)].toString(),
                    data!![XorStringUtil.xorTransform("", 32)].toString(),
                    XorStringUtil.xorTransform("", 100),
                    XorStringUtil.xorTransform("", 1083),
                    4,
                    permissionLauncher = permissionLauncher
                )
            } else {
                PermissionHelper.postPermissionRequest(
                    fragment,
                    "",
                    "",
                    XorStringUtil.xorTransform("", 140),
                    XorStringUtil.xorTransform("", 139),
                    4,
                    permissionLauncher = permissionLauncher
                )

            }
        }
    }

    /**
     * Waits 1000 ms on the main thread using a new Handler each time; a null message appears as
     * the text null in the wrapped string.
     */
    private fun sendDelayed(message: String?) {
        Handler(Looper.getMainLooper()).postDelayed({
            sendToCallback(message)
        }, 1000L)
    }

    /**
     * A null view means the fragment's view is gone, so the result is dropped; exceptions thrown
     * by the callback are swallowed.
     */
    private fun sendToCallback(message: String?) {
        if (fragment.view != null) {
            try {
                callback("${XorStringUtil.xorTransform("", 1037)}$message${XorStringUtil.xorTransform("", 93)}")
            } catch (ex: Exception) {
            }
        }
    }

    /**
     * If the launch fails, for example because no activity handles the intent, the error is only
     * printed and nothing is sent back to the page.
     */
    private fun launchCamera() {
        val takePictureIntent = Intent(XorStringUtil.xorTransform("", 114))
        try {
            captureLauncher.launch(takePictureIntent)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

}
