/*
 * Queues a URL with the system DownloadManager into the public Downloads directory. The requested
 * file name is reduced to a bare name first, and both public entry points end in enqueueDownload.
 */
package com.jaltevia.pinwheel_android.webview

import android.app.DownloadManager
import android.content.Context
import android.net.Uri
import android.os.Environment
import android.webkit.URLUtil
import android.widget.Toast
import com.jaltevia.pinwheel_android.internal.model.PinwheelUrlDownloadRequestPayload

internal class FileDownloader(private val context: Context) {

    fun enqueueDownload(url: String, fileName: String) {
        val request = DownloadManager.Request(Uri.parse(url)).apply {
            setTitle(fileName)
            setDescription("Downloading file...")
            setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
            setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, destinationName(url, fileName))
            setAllowedOverMetered(true)
            setAllowedOverRoaming(true)
        }

        val downloadManager = context.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
        // The download id returned by enqueue is discarded, and the toast reports only that the
        // download was queued, not that it finished.
        downloadManager.enqueue(request)

        Toast.makeText(context, "Download started...", Toast.LENGTH_SHORT).show()
    }

    /**
     * Keeps only the text after the last '/' or '\', so the name cannot point into another folder.
     * For example, "reports/../a.pdf" becomes "a.pdf". A blank result, as from "dir/", or "." or
     * ".." falls back to URLUtil.guessFileName on the URL.
     */
    private fun destinationName(url: String, fileName: String): String {
        val name = fileName.substringAfterLast('/').substringAfterLast('\\')
        return if (name.isBlank() || name == "." || name == "..") URLUtil.guessFileName(url, null, null) else name
    }

    fun enqueueFromPayload(downloadPayload: PinwheelUrlDownloadRequestPayload) {
        enqueueDownload(downloadPayload.url, downloadPayload.fileName)
    }
}
