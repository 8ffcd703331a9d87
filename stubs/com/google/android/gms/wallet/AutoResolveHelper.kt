// Stand-in for the Google Pay API of play-services-wallet (a payment service, not served).
package com.google.android.gms.wallet

import android.app.Activity
import android.content.Intent
import com.google.android.gms.common.api.Status
import com.google.android.gms.tasks.Task

object AutoResolveHelper {
  /** The result code of a failed sheet; its intent holds the Status under [EXTRA_STATUS]. */
  const val RESULT_ERROR = Activity.RESULT_FIRST_USER
  const val EXTRA_STATUS = "com.google.android.gms.common.api.Status"

  /** A task that the user must finish on [sheet]. */
  internal class SheetRequired(val sheet: Intent) : Exception("The user must finish the payment sheet.")

  /** Opens the sheet that [task] waits for; its result reaches the activity with [requestCode]. */
  @JvmStatic
  fun <T> resolveTask(task: Task<T>, activity: Activity, requestCode: Int) {
    /**
     * Acts only on SheetRequired, so other outcomes never reach onActivityResult, where the real
     * helper delivers every result.
     */
    task.addOnCompleteListener { done ->
      (done.exception as? SheetRequired)?.let { activity.startActivityForResult(it.sheet, requestCode) }
    }
  }

  @JvmStatic
  @Suppress("DEPRECATION")
  fun getStatusFromIntent(data: Intent?): Status? = data?.getParcelableExtra(EXTRA_STATUS)
}
