/*
 * Schedules one background upload of an HTML file through WorkManager. It passes the `sdk_html`
 * URL and the file's absolute path to `UploadWorker` as input data. The job waits for a connected
 * network. All jobs share one unique work name, so each new job is appended behind earlier ones.
 */
package io.torbetia.scribeupsdk.data.upload

import android.content.Context
import androidx.work.Constraints
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.OutOfQuotaPolicy
import androidx.work.WorkManager
import androidx.work.workDataOf
import io.torbetia.scribeupsdk.util.TorbeTiaLog
import java.io.File

internal object UploadManager {
  fun enqueue(context: Context, urls: Map<String, String>, htmlFile: File?) {
    // `htmlFileSize` is "0" when no file is given. `File.length()` also gives 0 when the file does
    // not exist.
    TorbeTiaLog.log(
      "Queueing background upload job",
      payload = mapOf<String, Any?>(
        "evt_id" to "UPM_010_a",
        "hasHtmlUrl" to urls.containsKey("sdk_html").toString(),
        "hasHtmlFile" to (htmlFile?.exists() == true).toString(),
        "htmlFileSize" to (htmlFile?.length()?.toString() ?: "0")
      )
    )

    val data = workDataOf(
      "url_html" to urls["sdk_html"],
      "html_path" to (htmlFile?.absolutePath ?: "")
    )

    val request = OneTimeWorkRequestBuilder<UploadWorker>()
      .setInputData(data)
      .setExpedited(OutOfQuotaPolicy.RUN_AS_NON_EXPEDITED_WORK_REQUEST)
      .setConstraints(
        Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build()
      )
      .build()

    try {
      WorkManager.getInstance(context)
        .enqueueUniqueWork("torbetia-sdk-uploads", ExistingWorkPolicy.APPEND, request)
      
      TorbeTiaLog.log(
        "Upload job successfully queued",
        payload = mapOf<String, Any?>(
          "evt_id" to "UPM_020_a",
          "workId" to request.id.toString()
        )
      )
    } catch (e: Exception) {
      // A failure to enqueue is only logged. The caller gets no error.
      TorbeTiaLog.log(
        "Failed to queue upload job: ${e.message}",
        level = TorbeTiaLog.Level.ERROR,
        payload = mapOf<String, Any?>(
          "evt_id" to "UPM_030_a",
          "error" to (e.message ?: "Unknown error"),
          "errorType" to e::class.simpleName
        )
      )
    }
  }
}
