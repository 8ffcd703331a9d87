/*
 * Wraps a download payload as a no-argument function that can serve as the callback run once
 * storage permission is granted.
 */
package com.jaltevia.pinwheel_android.webview

import com.jaltevia.pinwheel_android.internal.model.PinwheelUrlDownloadRequestPayload

internal class DownloadRequestAction(
    private val downloader: FileDownloader,
    private val payload: PinwheelUrlDownloadRequestPayload
) : () -> Unit {
    override fun invoke() {
        downloader.enqueueDownload(payload.url, payload.fileName)
    }
}
