package com.pridalia.dps.mobile.sdk

import com.google.zxing.BinaryBitmap
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.Result
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeReader
import com.journeyapps.barcodescanner.BarcodeResult
import com.journeyapps.barcodescanner.DefaultDecoderFactory

// The package's names for zxing's decoding classes and zxing-android-embedded's scanner results.

/** The formats zxing knows, under the names the package uses. */
object BarcodeFormat {
    /** QR code, the format the scanner looks for. */
    @JvmField
    val c = com.google.zxing.BarcodeFormat.QR_CODE

    @JvmField
    val CODE_93 = com.google.zxing.BarcodeFormat.CODE_93
}

/** A decoded code from the scanner. */
class ScanResult(result: Result) : BarcodeResult(result, null)

interface ScanResultCallback {
    fun onResult(result: ScanResult)

    fun onResults(results: List<ScanResult>)
}

/** Decoders for the given formats only. */
class FormatDecoderFactory(formats: Collection<com.google.zxing.BarcodeFormat>) : DefaultDecoderFactory(formats)

/** An image's ARGB pixels as luminance. */
class PixelSource(width: Int, height: Int, pixels: IntArray) {
    val source = RGBLuminanceSource(width, height, pixels)
}

/** Black and white from luminance, by local thresholds. */
class PixelBinarizer(source: PixelSource) {
    val binarizer = HybridBinarizer(source.source)
}

class BinaryImage(binarizer: PixelBinarizer) {
    val bitmap = BinaryBitmap(binarizer.binarizer)
}

class QrImageReader : QRCodeReader() {
    fun decode(image: BinaryImage): Result = decode(image.bitmap)
}
