@file:JvmName("MisnapContractKt")

package expo.modules.mitek

import android.graphics.Bitmap
import java.io.ByteArrayOutputStream

/**
 * 4194304 bytes is 4 × 1024 × 1024.
 */
const val DEFAULT_SIZE_LIMIT = 4194304
const val QUALITY_START = 100
const val QUALITY_STEP = 10

// Lowers the JPEG quality step by step until the output fits the byte limit.
internal fun reduceImageSize(image: Bitmap, byteLimits: Int): ByteArray {
    var quality = QUALITY_START
    var output: ByteArrayOutputStream
    do {
        output = ByteArrayOutputStream()
        require(image.compress(Bitmap.CompressFormat.JPEG, quality, output)) {
            "Image cannot be compressed"
        }
        // Quality runs 100, 90, 80 and so on. The check after each pass keeps the first output
        // that fits.
        quality -= QUALITY_STEP
    } while (output.size() > byteLimits)
    return output.toByteArray()
}
