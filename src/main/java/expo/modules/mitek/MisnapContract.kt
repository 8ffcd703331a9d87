/*
 * Launches the MiSnap check-capture workflow activity and turns what it returns into a
 * CheckCaptureOutcome. createIntent first stores a not-first-time flag for the chosen document
 * type, then passes a JSON job-settings string to the activity as an intent extra. parseResult
 * reads the returned picture bytes and shrinks them with reduceImageSize when they exceed
 * DEFAULT_SIZE_LIMIT. It then Base64-encodes the picture and returns it with the width, height and
 * metadata strings. The same CheckCaptureMode value sets both the preference's DocType and
 * MiSnapDocumentType.
 */
package expo.modules.mitek

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.BitmapFactory
import android.util.Base64
import com.miteksystems.misnap.misnapworkflow_UX2.MiSnapWorkflowActivity_UX2
import com.miteksystems.misnap.misnapworkflow_UX2.storage.MiSnapPreferencesManager
import com.miteksystems.misnap.params.DocType
import expo.modules.kotlin.activityresult.AppContextActivityResultContract
import org.json.JSONObject

class MisnapContract : AppContextActivityResultContract<CheckCaptureMode, CheckCaptureOutcome> {
  override fun createIntent(context: Context, input: CheckCaptureMode): Intent {

    // Stored before the intent is built, keyed by a DocType made from the same input.value that is
    // later sent as MiSnapDocumentType.
    MiSnapPreferencesManager.setIsFirstTimeUser(
      context,
      false,
      DocType(input.value)
    )

    val misnapJSON = JSONObject()
      .put("MiSnapCaptureMode", 2)
      .put("MiSnapFocusMode", 2)
      .put("MiSnapTorchMode", 0)
      .put("MiSnapOrientation", 0)
      .put("MiSnapDocumentType", input.value)
      .put("MiSnapAllowScreenshots", 1)

    return Intent(context, MiSnapWorkflowActivity_UX2::class.java).apply {
      putExtra("misnap.miteksystems.com.JobSettings", misnapJSON.toString())
    }
  }

  override fun parseResult(input: CheckCaptureMode, resultCode: Int, intent: Intent?): CheckCaptureOutcome =
    when {
      resultCode == Activity.RESULT_OK && intent != null -> {

        // requireNotNull throws IllegalArgumentException when an OK result carries no picture
        // bytes, so the caller gets an exception instead of an outcome; a failed decode below
        // fails the same way.
        var picture = requireNotNull(intent.getByteArrayExtra("com.miteksystems.misnap.PICTURE"))

        if (picture.size > DEFAULT_SIZE_LIMIT) {
          // ensure that the bytearray does not exceed the limit (4MB)
          val bitmap = requireNotNull(BitmapFactory.decodeByteArray(picture, 0, picture.size))
          picture = reduceImageSize(bitmap, DEFAULT_SIZE_LIMIT)
        }

        val image = Base64.encodeToString(picture, Base64.DEFAULT)
        val width = intent.getStringExtra("com.miteksystems.misnap.WIDTH")
        val height = intent.getStringExtra("com.miteksystems.misnap.HEIGHT")
        val metaData = intent.getStringExtra("com.miteksystems.misnap.MIBI_DATA")
        CheckCaptureOutcome(CaptureStatus.SUCCESS, image, width, height, metaData)
      }
      // A cancel with no intent counts as a user cancel. A cancel that carries an intent, and
      // every other result code, maps to ERROR without reading any extras.
      resultCode == Activity.RESULT_CANCELED && intent == null ->
        CheckCaptureOutcome(CaptureStatus.CANCELLED)
      resultCode == Activity.RESULT_CANCELED && intent != null ->
        CheckCaptureOutcome(CaptureStatus.ERROR)
      else ->
        CheckCaptureOutcome(CaptureStatus.ERROR)
    }
}
