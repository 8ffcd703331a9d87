/*
 * Drives the camera capture module through the app's real activity: each test calls
 * launchMisnapCamera through the Expo app context, answers the capture activity it starts with a
 * crafted result Intent, and checks the map the promise resolves with. capture() keeps the needed
 * order: call first so an activity is started, take that start, deliver the result, then idle.
 * picture() and captured() build the extras the module reads, and documentType() reads back the
 * settings the module sent.
 */
package expo.modules.mitek

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Looper
import android.util.Base64
import com.lanbenex.bank.MainActivity
import com.miteksystems.misnap.misnapworkflow_UX2.MiSnapWorkflowActivity_UX2
import expo.modules.ReactActivityDelegateWrapper
import expo.modules.kotlin.PromiseImpl
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.io.ByteArrayOutputStream
import kotlin.random.Random

/**
 * NATIVE graphics mode runs real image encoding and decoding, so the compressed bytes and decoded
 * sizes these tests compare are real pixels and sizes.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ExpoMitekModuleTest {
  /**
   * JUnit makes a new test class instance for each test, so each test gets its own created,
   * started and resumed activity.
   */
  private val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

  /** Calls launchMisnapCamera as JS does and answers the started capture as the device would. */
  private fun capture(mode: String, resultCode: Int, data: Intent?): Pair<Intent, PromiseImpl> {
    val appContext = (activity.reactActivityDelegate as ReactActivityDelegateWrapper).appContext
    val promise = appContext.callAsync("ExpoMitek", "launchMisnapCamera", mode)
    // nextStartedActivityForResult removes the start it returns, so each capture() answers only
    // its own launch.
    val started = shadowOf(activity).nextStartedActivityForResult.intent
    shadowOf(activity).receiveResult(started, resultCode, data)
    // Idling runs any main-thread work still queued, so the promise has settled before the caller
    // reads its value.
    shadowOf(Looper.getMainLooper()).idle()
    return started to promise
  }

  /**
   * The module passes its job settings as a JSON string extra; the !! fails the test if that extra
   * is missing.
   */
  private fun documentType(started: Intent) =
    JSONObject(started.getStringExtra("misnap.miteksystems.com.JobSettings")!!).getString("MiSnapDocumentType")

  private fun picture(width: Int, height: Int, format: Bitmap.CompressFormat): ByteArray {
    // A fixed seed gives the same noise, and so the same file sizes, on every run; or-ing with
    // 0xFF000000 sets the alpha byte, so every pixel is opaque.
    val random = Random(7)
    val bitmap = Bitmap.createBitmap(IntArray(width * height) { random.nextInt() or 0xFF000000.toInt() }, width, height, Bitmap.Config.ARGB_8888)
    return ByteArrayOutputStream().also { bitmap.compress(format, 100, it) }.toByteArray()
  }

  /**
   * Width and height go in as strings, and the resolved map gives them back as the same strings.
   */
  private fun captured(picture: ByteArray, width: Int, height: Int) = Intent()
    .putExtra("com.miteksystems.misnap.PICTURE", picture)
    .putExtra("com.miteksystems.misnap.WIDTH", width.toString())
    .putExtra("com.miteksystems.misnap.HEIGHT", height.toString())
    .putExtra("com.miteksystems.misnap.MIBI_DATA", "{\"dpi\":300}")

  @Test
  fun backCaptureResolvesWithTheCameraPicture() {
    val jpeg = picture(60, 30, Bitmap.CompressFormat.JPEG)
    val (started, promise) = capture("back", Activity.RESULT_OK, captured(jpeg, 60, 30))
    assertEquals(MiSnapWorkflowActivity_UX2::class.java.name, started.component!!.className)
    assertEquals("CheckBack", documentType(started))
    // Under the size limit the JPEG bytes come back unchanged, Base64 DEFAULT encoded, and the
    // MIBI data string is passed through as metaData.
    val expected = mapOf(
      "status" to "success", "encodedImage" to Base64.encodeToString(jpeg, Base64.DEFAULT),
      "imageWidth" to "60", "imageHeight" to "30", "metaData" to "{\"dpi\":300}"
    )
    assertEquals(expected, promise.value)
  }

  @Test
  fun cancelWithoutDataIsCancelledAndWithDataAnError() {
    // The mode "side" still starts a CheckFront capture. A cancel with no Intent resolves with
    // status cancelled and no image, while a cancel that carries an Intent resolves with status
    // error, not a rejection.
    val (started, cancelled) = capture("side", Activity.RESULT_CANCELED, null)
    assertEquals("CheckFront", documentType(started))
    assertEquals("cancelled", (cancelled.value as Map<*, *>)["status"])
    assertEquals(null, (cancelled.value as Map<*, *>)["encodedImage"])
    assertEquals("error", (capture("front", Activity.RESULT_CANCELED, Intent()).second.value as Map<*, *>)["status"])
  }

  @Test
  fun pictureOverFourMebibytesIsReencodedAsJpegThatFits() {
    // Random opaque pixels leave PNG little to compress, so 1400 by 1100 (1,540,000 pixels) gives
    // a file that the next line requires to be over DEFAULT_SIZE_LIMIT.
    val png = picture(1400, 1100, Bitmap.CompressFormat.PNG)
    assertTrue(png.size > DEFAULT_SIZE_LIMIT)
    val outcome = capture("back", Activity.RESULT_OK, captured(png, 1400, 1100)).second.value as Map<*, *>
    val image = Base64.decode(outcome["encodedImage"] as String, Base64.DEFAULT)
    assertTrue(image.size <= DEFAULT_SIZE_LIMIT)
    // FF D8 is the JPEG start-of-image marker, so the result is JPEG although the camera sent PNG,
    // and decoding it shows the size stayed 1400 by 1100.
    assertArrayEquals(byteArrayOf(0xFF.toByte(), 0xD8.toByte()), image.copyOf(2))
    val decoded = BitmapFactory.decodeByteArray(image, 0, image.size)
    assertEquals(1400 to 1100, decoded.width to decoded.height)
  }
}
