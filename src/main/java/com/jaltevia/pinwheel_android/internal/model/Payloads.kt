/*
 * Plain data classes that Gson fills by field name from a page message's payload object, one per
 * action; Gson leaves a field the JSON lacks as null even where the Kotlin type says non-null.
 * PinwheelLocationLoadResponse goes the other way, from the app to the page.
 */
package com.jaltevia.pinwheel_android.internal.model

import com.google.gson.JsonElement

// The payloads of the page's messages, read by Gson from the message's "payload" object, and the
// location report sent back to the page.

data class PinwheelEdgeStorageSetPayload(val key: String, val value: String)

data class PinwheelEdgeStorageGetPayload(val key: String)

data class PinwheelEdgeStorageDeletePayload(val key: String)

data class PinwheelEdgeVisibilityPayload(val visible: Boolean)

data class PinwheelHomerOpenPayload(val homerUrl: String)

/**
 * The WebView's download listener builds this, with fileName guessed by URLUtil.guessFileName.
 */
data class PinwheelUrlDownloadRequestPayload(val url: String, val fileName: String)

/** A message the page asks to have posted to its window (cross-document messaging). */
data class PinwheelEdgeXMRequestPayload(val message: JsonElement?)

/** An HTTP request the page asks the app to make; the answer carries the same id. */
data class PinwheelEdgeRequestPayload(
    val id: String?,
    val url: String,
    val method: String?,
    val headers: Map<String, String>?,
    val body: String?,
)

/**
 * onLocationLoad turns this into {urlChain, url} with Gson and adds shouldThrow before posting it
 * as location_load.
 */
data class PinwheelLocationLoadResponse(val urlChain: List<String>, val url: String)
