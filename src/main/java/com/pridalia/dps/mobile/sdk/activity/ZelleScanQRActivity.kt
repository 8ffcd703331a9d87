/*
 * Scans one QR code through the layout's barcode scanner view and returns its text to the calling
 * activity as a result extra. onCreate inflates the binding, fits the cancel and rotate buttons to
 * the system bars, limits the decoder to QR_CODE and starts a single decode. The flash, rotate and
 * cancel buttons go to companion handlers. The scan callback passes the decoded text to
 * finishWithResult, which sets RESULT_OK and finishes. The rotate handler rewrites an int extra in
 * the activity's own intent and re-initializes the scanner from it, while torchOn records the
 * flash state that toggleTorch flips.
 */
package com.pridalia.dps.mobile.sdk.activity

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.view.animation.Animation
import android.view.animation.LinearInterpolator
import android.view.animation.RotateAnimation

import androidx.activity.enableEdgeToEdge
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat

import com.google.zxing.BarcodeFormat
import com.google.zxing.ResultPoint
import com.journeyapps.barcodescanner.BarcodeCallback
import com.journeyapps.barcodescanner.BarcodeResult
import com.journeyapps.barcodescanner.DefaultDecoderFactory
import com.pridalia.dps.mobile.sdk.ActivityScanQrBinding
import com.pridalia.dps.mobile.sdk.R
import com.pridalia.dps.mobile.sdk.XorStringUtil

class ZelleScanQRActivity : AppCompatActivity() {

    /**
     * Assigned in onCreate; the companion click handlers reach views through it, so it must be set
     * before any of them run.
     */
    lateinit var binding: ActivityScanQrBinding

    //TorchFlash
    private var torchOn = false
    private val scanCallback = object : BarcodeCallback {
        override fun barcodeResult(result: BarcodeResult) {
            // A null result text would fail finishWithResult's non-null parameter; an empty one
            // returns RESULT_OK with no extra.
            finishWithResult(Activity.RESULT_OK, result.text)
        }

        override fun possibleResultPoints(resultPoints: List<ResultPoint>) {
            //no-op
        }
    }

    /**
     * The result only decides whether the flash button stays visible; the feature name is computed
     * at runtime by xorTransform.
     */
    fun hasCamera(): Boolean {
        val noise = XorStringUtil.randomValue()
        return packageManager.hasSystemFeature(
            XorStringUtil.xorTransform(
                if (noise * 4 % noise != 0) XorStringUtil.xorTransform("", 64) else "",
                899
            )
        )
    }

    /**
     * Only ClassNotFoundException maps to false; other throwables from loading or initializing the
     * class propagate to the caller.
     */
    fun isClassAvailable(className: String): Boolean {
        return try {
            Class.forName(className)
            true
        } catch (e: ClassNotFoundException) {
            false
        }
    }

    /**
     * torchOn mirrors only requests made here, so it starts false and each tap alternates on, off,
     * on.
     */
    fun toggleTorch() {
        if (torchOn) {
            torchOn = false
            binding.barcodeScanner.setTorchOff()
        } else {
            torchOn = true
            binding.barcodeScanner.setTorchOn()
        }
    }

    fun finishWithResult(result: Int, callback: String) {
        val returnIntent = Intent()
        // With empty text the caller gets the result code and an intent without this extra.
        if (callback.isNotEmpty()) {
            val noise = XorStringUtil.randomValue()
            val resultKey = XorStringUtil.xorTransform(
                if (noise * 3 % noise == 0) "" else XorStringUtil.xorTransform("", 7),
                -99
            )
            returnIntent.putExtra(resultKey, callback)
        }
        // Cancel skips this method, so that path leaves the default RESULT_CANCELED.
        setResult(result, returnIntent)
        finish()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityScanQrBinding.inflate(layoutInflater)
        setContentView(binding.root)

        // Edge-to-edge is only enabled when the checked class is on the classpath
        val noise = XorStringUtil.randomValue()
        if (isClassAvailable(XorStringUtil.xorTransform(
                if (noise * 3 % noise == 0)
                    ""
                else
                    XorStringUtil.xorTransform("", 60),
                -68
            ))) {
            enableEdgeToEdge()
        }

        // Both listeners use the non-null assertion, so the layout must contain these IDs or
        // onCreate throws.
        ViewCompat.setOnApplyWindowInsetsListener(
            findViewById<View>(R.id.btn_cancel)!!,
            Companion::applyMarginInsets
        )
        ViewCompat.setOnApplyWindowInsetsListener(
            findViewById<View>(R.id.rotate_camera)!!,
            Companion::applyRightMarginInsets
        )

        torchOn = false

        // Initialize barcode scanner
        val preferredFormat = BarcodeFormat.QR_CODE
        val formats = listOf(preferredFormat)
        binding.barcodeScanner.barcodeView.setDecoderFactory(DefaultDecoderFactory(formats))
        binding.barcodeScanner.initializeFromIntent(intent)
        // An empty string clears the scanner's default prompt text.
        binding.barcodeScanner.setStatusText("")
        // decodeSingle delivers one result to scanCallback and then stops decoding.
        binding.barcodeScanner.decodeSingle(scanCallback)

        if (!hasCamera()) {
            binding.btnFlash.visibility = View.GONE
        }

        binding.btnFlash.setOnClickListener { onTorchClick(this, it) }
        binding.rotateCamera.setOnClickListener { onRotateCameraClick(this, it) }
        binding.btnCancel.setOnClickListener { onCancelClick(this, it) }
    }

    override fun onPause() {
        super.onPause()
        // Pausing here and resuming in onResume ties camera use to the activity being in the
        // foreground.
        binding.barcodeScanner.pause()
    }

    override fun onResume() {
        super.onResume()
        binding.barcodeScanner.resume()
    }

    companion object {
        /**
         * Overwrites all four margins with system-bar insets, for example top 24 and bottom 48
         * give topMargin 24 and bottomMargin 53. Returning CONSUMED stops the insets from reaching
         * this view's children.
         */
        private fun applyMarginInsets(view: View, insets: WindowInsetsCompat): WindowInsetsCompat {
            val insets = insets.getInsets(WindowInsetsCompat.Type.systemBars())

            (view.layoutParams as ViewGroup.MarginLayoutParams)
                .apply {
                    leftMargin = insets.left
                    bottomMargin = insets.bottom + 5
                    rightMargin = insets.right
                    topMargin = insets.top
                }.let { view.layoutParams = it }

            return WindowInsetsCompat.CONSUMED
        }

        /**
         * Changes only the right margin, so a right inset of 0 gives 10 and the other margins keep
         * their layout values.
         */
        private fun applyRightMarginInsets(
            view: View,
            insets: WindowInsetsCompat
        ): WindowInsetsCompat {
            val insets = insets.getInsets(WindowInsetsCompat.Type.systemBars())

            (view.layoutParams as ViewGroup.MarginLayoutParams)
                .apply {
                    rightMargin = insets.right + 10
                }.let { view.layoutParams = it }

            return WindowInsetsCompat.CONSUMED
        }

        private fun onCancelClick(activity: ZelleScanQRActivity, view: View) {
            activity.finish()
        }

        private fun onTorchClick(activity: ZelleScanQRActivity, view: View) {
            activity.toggleTorch()
        }

        /**
         * Rotates the icon 180 degrees about its centre over 500 ms as a visual cue, then pauses
         * the scanner before changing its setup.
         */
        private fun onRotateCameraClick(activity: ZelleScanQRActivity, view: View) {
            val animation =
                RotateAnimation(
                    0f, 180f,
                    Animation.RELATIVE_TO_SELF, 0.5f,
                    Animation.RELATIVE_TO_SELF, 0.5f
                )
            animation.duration = 500
            animation.interpolator = LinearInterpolator()

            activity.binding.rotateCamera.startAnimation(animation)
            activity.binding.barcodeScanner.pause()

            val keyNoise = XorStringUtil.randomValue()
            // The extra defaults to -1, so a missing value takes the else branch and writes 1; a
            // stored 1 leads to writing -1.
            if (activity.intent.getIntExtra(
                    XorStringUtil.xorTransform(
                        if (keyNoise * 2 % keyNoise == 0) "" else XorStringUtil.xorTransform("", 17),
                        5
                    ),
                    -1
                ) > 0
            ) {
                val noise = XorStringUtil.randomValue()
                activity.intent.putExtra(
                    XorStringUtil.xorTransform(
                        if (noise * 2 % noise != 0) XorStringUtil.xorTransform("", 109) else "",
                        89
                    ),
                    -1
                )
            } else {
                val noise = XorStringUtil.randomValue()
                activity.intent.putExtra(
                    XorStringUtil.xorTransform(
                        if (noise * 4 % noise == 0) "" else XorStringUtil.xorTransform("", 102),
                        23
                    ),
                    1
                )
            }

            // The scanner reads the updated intent only here, and resume restarts it once it has
            // been re-initialized.
            activity.binding.barcodeScanner.initializeFromIntent(activity.intent)
            activity.binding.barcodeScanner.resume()
        }
    }
}
