package com.pridalia.dps.mobile.sdk.qr.barcodescanner

import android.content.Context
import android.content.Intent
import android.util.AttributeSet
import com.journeyapps.barcodescanner.BarcodeCallback
import com.pridalia.dps.mobile.sdk.ScanResult
import com.pridalia.dps.mobile.sdk.ScanResultCallback

/** The scanner view (zxing-android-embedded's decorated barcode view) under the names ZelleScanQRActivity calls. */
class DecoratedBarcodeView(context: Context, attrs: AttributeSet?) :
    com.journeyapps.barcodescanner.DecoratedBarcodeView(context, attrs) {
    /** Reads the camera and formats from the intent's extras. */
    fun a(intent: Intent) = initializeFromIntent(intent)

    /** Hands the first code decoded to the callback. */
    fun a(callback: ScanResultCallback) = decodeSingle(BarcodeCallback { callback.onResult(ScanResult(it.result)) })

    fun b() = pause()

    fun c() = resume()

    fun d() = setTorchOff()

    fun e() = setTorchOn()
}
