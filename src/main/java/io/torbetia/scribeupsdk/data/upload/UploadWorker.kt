/*
 * WorkManager job run on the IO dispatcher that checks its two inputs, streams the file as the
 * request body and maps the outcome onto a WorkManager result, e.g. 204 succeeds, 503 retries and
 * 404 fails.
 */
package io.torbetia.scribeupsdk.data.upload

import android.content.Context

import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters

import io.torbetia.scribeupsdk.util.TorbeTiaLog

import java.io.File
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Uploads the HTML file at input "html_path" to the URL at input "url_html" with a PUT. A network
 * failure or a server error is retried; a missing URL or file and any other status fail.
 */
internal class UploadWorker(
    context: Context,
    params: WorkerParameters
) : CoroutineWorker(context, params) {

    override suspend fun doWork(): Result = withContext(Dispatchers.IO) {
        val url = inputData.getString("url_html")
        // An empty path is treated as absent.
        val file = inputData.getString("html_path")?.takeIf { it.isNotEmpty() }?.let(::File)
        if (url.isNullOrBlank() || file == null || !file.exists()) {
            // Only whether a URL was present is logged, never the URL itself.
            TorbeTiaLog.log(
                "Upload job has no URL or file",
                TorbeTiaLog.Level.ERROR,
                mapOf("evt_id" to "UPW_010_a", "hasUrl" to (!url.isNullOrBlank()).toString())
            )
            return@withContext Result.failure()
        }
        try {
            val connection = URL(url).openConnection() as HttpURLConnection
            val status = try {
                connection.requestMethod = "PUT"
                connection.doOutput = true
                connection.setRequestProperty("Content-Type", "text/html")
                // Fixed-length streaming sends Content-Length up front and avoids buffering the
                // file in memory; the file must not change size during the copy.
                connection.setFixedLengthStreamingMode(file.length())
                connection.outputStream.use { out -> file.inputStream().use { it.copyTo(out) } }
                // Reading responseCode completes the request and waits for the status.
                connection.responseCode
            } finally {
                // disconnect runs even when writing fails, and the exception still reaches the
                // outer catch.
                connection.disconnect()
            }
            TorbeTiaLog.log(
                "Upload job finished",
                payload = mapOf("evt_id" to "UPW_020_a", "status" to status.toString())
            )
            when (status) {
                in 200..299 -> Result.success()
                in 500..599 -> Result.retry()
                else -> Result.failure()
            }
        } catch (e: IOException) {
            TorbeTiaLog.logException(e, "Upload job failed", mapOf("evt_id" to "UPW_030_a"))
            Result.retry()
        }
    }
}
