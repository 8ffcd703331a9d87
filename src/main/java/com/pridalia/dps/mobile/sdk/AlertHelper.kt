/*
 * Builds and shows alerts with a single dismiss button; SdkStrings holds the SDK's default title
 * text.
 */
package com.pridalia.dps.mobile.sdk

import android.content.Context
import androidx.appcompat.app.AlertDialog

/** Shows a plain alert with one button that closes it. */
object AlertHelper {
    fun showAlert(context: Context, title: String, message: String, cancelable: Boolean, showTitle: Boolean, buttonText: String) {
        // With cancelable false, back and outside taps leave it open, so the button is the only
        // way to close it.
        val builder = AlertDialog.Builder(context).setMessage(message).setCancelable(cancelable)
            .setPositiveButton(buttonText) { dialog, _ -> dialog.dismiss() }
        // A title is set only when showTitle is true and title has characters; otherwise the
        // message shows alone.
        if (showTitle && title.isNotEmpty()) builder.setTitle(title)
        builder.create().show()
    }
}

/** The SDK's default texts. */
object SdkStrings {
    /** The title of an alert that names none: empty, so the alert shows no title. */
    fun defaultTitle(): String = ""
}
