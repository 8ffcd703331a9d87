/*
 * Decodes the image at uri, searches it for a QR code with ZXing and reports the outcome as JSON
 * through the callback, on both success and failure. Either path posts the JSON to the main thread
 * with a one second delay, then sends permission status and builds an event payload for tag, so
 * those two calls run before the callback fires.
 */
package com.pridalia.dps.mobile.sdk

import android.graphics.Bitmap
import android.graphics.ImageDecoder
import android.net.Uri
import android.os.Handler
import android.os.Looper

import com.google.zxing.BinaryBitmap
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeReader
import com.pridalia.dps.mobile.sdk.bridge.controller.BridgeFragment

import org.json.JSONObject

class ImageResultTask(
    var uri: Uri,
    var fragment: BridgeFragment,
    var callback: (String) -> Unit,
    var tag: String
) : Runnable {

    override fun run() {
        processImage()
    }

    fun processImage() {
        try {
            val source = fragment.context?.let { ImageDecoder.createSource(it.contentResolver, uri) }
            // A null context leaves source null and the !! throws, which the catch turns into the
            // failure reply.
            val bitmap = source?.let { ImageDecoder.decodeBitmap(it).copy(Bitmap.Config.RGBA_F16, true) }!!

            val pixels = IntArray(bitmap.width * bitmap.height)
            bitmap.getPixels(pixels, 0, bitmap.width, 0, 0, bitmap.width, bitmap.height)
            val luminance = RGBLuminanceSource(bitmap.width, bitmap.height, pixels)
            val bin = HybridBinarizer(luminance)
            val matrix = BinaryBitmap(bin)
            val qrReader = QRCodeReader()
            // Throws when no readable QR code is found, sending control to the failure branch.
            val result = qrReader.decode(matrix)

            val json = JSONObject().apply {
                put(XorStringUtil.xorTransform("", 122), XorStringUtil.xorTransform("", 1749))
                put(XorStringUtil.xorTransform("", 459), result.getText())
            }

            postResult(json)
            PermissionHelper
                .sendPermissionStatus(fragment, callback)
            EventPayloadBuilder.buildPayload(
                fragment.requireContext(),
                tag,
                XorStringUtil.xorTransform("", 6),
                true,
                true,
                XorStringUtil.xorTransform("", 265)
            )
        } catch (e: Exception) {
            // With no fragment view there is no page to answer, so the failure reply and payload
            // are skipped.
            if (fragment.view == null) return
            val json = JSONObject().apply {
                put(XorStringUtil.xorTransform("", 82), XorStringUtil.xorTransform("", 1085))
                put(XorStringUtil.xorTransform("", -23), "")
            }
            postResult(json)
            PermissionHelper
                .sendPermissionStatus(fragment, callback)
            EventPayloadBuilder.buildPayload(
                fragment.requireContext(),
                tag,
                XorStringUtil.xorTransform("", 113),
                false,
                true,
                XorStringUtil.xorTransform("", 663)
            )
        }
    }

    fun postResult(json: JSONObject) {
        Handler(Looper.getMainLooper()).postDelayed(
            {
                // Checked again after the delay, since the fragment's view may have gone during
                // that second; exceptions from the callback are swallowed.
                if (fragment.view != null) {
                    try {
                        callback(XorStringUtil.xorTransform("", 92) + json + XorStringUtil.xorTransform("", 273))
                    } catch (e: Exception) {}
                }
            },
            1000L
        )
    }
}
