// Stand-in for MiSnap's capture workflow activity (Mitek's check capture SDK is not served, and the
// JVM has no camera). It answers as the camera would with the frame it is given: a picture in its
// intent comes back with its width, height and the capture's metadata (the job's document type and
// settings, the device); no picture is the user's cancel; a picture it cannot read, or job settings
// that are missing or no JSON, is an error.
package com.miteksystems.misnap.misnapworkflow_UX2

import android.app.Activity
import android.content.Intent
import android.graphics.BitmapFactory
import android.os.Build
import android.os.Bundle
import org.json.JSONObject

class MiSnapWorkflowActivity_UX2 : Activity() {
  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    val picture = intent.getByteArrayExtra("com.miteksystems.misnap.PICTURE")
    val settings = intent.getStringExtra("misnap.miteksystems.com.JobSettings")?.let { runCatching { JSONObject(it) }.getOrNull() }
    val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
    picture?.let { BitmapFactory.decodeByteArray(it, 0, it.size, bounds) }
    when {
      picture == null -> setResult(RESULT_CANCELED)
      settings == null || bounds.outWidth <= 0 -> setResult(RESULT_CANCELED, Intent())
      else -> setResult(
        RESULT_OK,
        Intent()
          .putExtra("com.miteksystems.misnap.PICTURE", picture)
          .putExtra("com.miteksystems.misnap.WIDTH", bounds.outWidth.toString())
          .putExtra("com.miteksystems.misnap.HEIGHT", bounds.outHeight.toString())
          .putExtra("com.miteksystems.misnap.MIBI_DATA", settings.put("Device", Build.MODEL).put("OS", Build.VERSION.RELEASE).toString())
      )
    }
    finish()
  }
}
