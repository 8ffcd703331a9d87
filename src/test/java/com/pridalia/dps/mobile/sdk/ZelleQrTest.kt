package com.pridalia.dps.mobile.sdk

import android.app.Activity
import android.graphics.Bitmap
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.os.Message
import androidx.appcompat.app.AppCompatActivity
import com.google.zxing.FormatException
import com.google.zxing.Result
import com.google.zxing.qrcode.QRCodeWriter
import com.journeyapps.barcodescanner.BarcodeResult
import com.pridalia.dps.mobile.sdk.activity.ZelleScanQRActivity
import com.pridalia.dps.mobile.sdk.bridge.controller.Bridge
import com.pridalia.dps.mobile.sdk.bridge.controller.BridgeFragment
import com.pridalia.dps.mobile.sdk.bridge.model.Zelle
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.util.ReflectionHelpers
import java.io.File
import java.time.Duration
import java.nio.charset.StandardCharsets

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ZelleQrTest {
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private fun qrPixels(text: String, size: Int = 200): IntArray {
        val matrix = QRCodeWriter().encode(text, com.google.zxing.BarcodeFormat.QR_CODE, size, size)
        return IntArray(size * size) { if (matrix[it % size, it / size]) 0xFF000000.toInt() else -1 }
    }

    @Test
    fun aPhotoOfACodeIsDecodedAndItsAnswerScheduled() {
        val activity = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
        val fragment = Bridge(activity, Zelle("Bank", "u", "i", "p", "s")).view() as BridgeFragment
        assertThrows(NumberFormatException::class.java) {
            activity.supportFragmentManager.beginTransaction().add(android.R.id.content, fragment).commitNow()
        }
        fun photo(name: String, pixels: IntArray) = File(activity.cacheDir, name).also { file ->
            val bitmap = Bitmap.createBitmap(pixels, 200, 200, Bitmap.Config.ARGB_8888)
            file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        }
        val looper = shadowOf(Looper.getMainLooper())
        ImageResultTask(Uri.fromFile(photo("code.png", qrPixels("PAY-42"))), fragment, {}, "").processImage()
        // Decoded: the answer is posted for the page; the fragment has no view (parseInt("") in onCreateView), so it is dropped.
        assertTrue(looper.nextScheduledTaskTime.toMillis() > 0)
        looper.idleFor(Duration.ofSeconds(2))
        // No code: the failure answer is dropped before it is posted, as there is no view.
        ImageResultTask(Uri.fromFile(photo("blank.png", IntArray(200 * 200) { -1 })), fragment, {}, "").processImage()
        assertEquals(0L, looper.nextScheduledTaskTime.toMillis())
    }

    private fun scanner() = Robolectric.buildActivity(ZelleScanQRActivity::class.java).setup().get()

    @Test
    fun theScannerReturnsTheDecodedCode() {
        val activity = scanner()
        val view = activity.binding.barcodeScanner.barcodeView
        val handler = ReflectionHelpers.getField<Handler>(view, "resultHandler")
        val result = BarcodeResult(Result("PAY-42", null, null, com.google.zxing.BarcodeFormat.QR_CODE), null)
        Message.obtain(handler, com.google.zxing.client.android.R.id.zxing_decode_succeeded, result).sendToTarget()
        idle()
        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
        assertEquals("PAY-42", shadowOf(activity).resultIntent.getStringExtra(""))
        assertTrue(activity.isFinishing)
    }

    @Test
    fun theScannerIsCancelledAndRotatesTheCamera() {
        val rotated = scanner()
        rotated.binding.rotateCamera.performClick()
        assertEquals(1, rotated.intent.getIntExtra("", -1))
        rotated.binding.rotateCamera.performClick()
        assertEquals(-1, rotated.intent.getIntExtra("", 0))

        val cancelled = scanner()
        cancelled.binding.btnCancel.performClick()
        assertTrue(cancelled.isFinishing)
        assertEquals(Activity.RESULT_CANCELED, shadowOf(cancelled).resultCode)
    }

    @Test
    fun charsetTextBufferSwitchesCharsets() {
        val buffer = CharsetTextBuffer()
        assertTrue(buffer.isEmpty)
        buffer.appendByte(0xE9.toByte())
        buffer.setEncoding(26)
        for (b in "ü".toByteArray(StandardCharsets.UTF_8)) buffer.appendByte(b)
        buffer.appendInt(7)
        assertEquals("éü7", buffer.toString())
        assertFalse(buffer.isEmpty)
        buffer.setEncoding(3)
        buffer.appendChar('\u01E9')
        assertEquals("éü7é", buffer.toString())
        assertThrows(FormatException::class.java) { buffer.setEncoding(899) }
        assertThrows(FormatException::class.java) { buffer.setEncoding(-1) }
        assertEquals("a", CharsetTextBuffer().apply { appendBuilder(StringBuilder("a")) }.toString())
    }

    @Test
    fun scanBlockRowNumbersFollowValueAndBucket() {
        val block = ScanBlock(10, 40, 5, 95)
        assertFalse(block.hasValidRowNumber())
        block.setRowNumberAsRowIndicatorColumn()
        assertEquals(3 * 3 + 1, block.rowNumber)
        assertFalse(block.hasValidRowNumber())
        val matching = ScanBlock(0, 5, 3, 40)
        matching.setRowNumberAsRowIndicatorColumn()
        assertEquals(4, matching.rowNumber)
        assertTrue(matching.hasValidRowNumber())
        assertTrue(matching.isValidRowNumber(1))
        assertFalse(matching.isValidRowNumber(-1))
        assertEquals("4|40", matching.toString())
    }
}
