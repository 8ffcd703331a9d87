package com.jaltevia.pinwheel_android.webview

import com.google.gson.Gson

/** What the page's messages act on (see [BridgeMessageAction]). */
class BridgeContext internal constructor(
    val gson: Gson,
    val bridge: WebBridge,
    val homerController: HomerController,
    internal val fileDownloader: FileDownloader,
)
