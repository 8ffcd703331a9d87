// Stand-in for the Google Pay API of play-services-wallet (a payment service, not served).
package com.google.android.gms.wallet

import android.content.Intent
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks

/** The device's payment service: "not ready" unless a test sets [readyToPay]; its sheet is an activity for result. */
class PaymentsClient internal constructor(private val environment: Int) {
  /**
   * Ignores the request, whereas the real client answers from the payment methods it asks about
   * and from the device.
   */
  fun isReadyToPay(request: IsReadyToPayRequest): Task<Boolean> = Tasks.forResult(readyToPay)

  /** The payment data comes from the user on the sheet, which AutoResolveHelper opens. */
  fun loadPaymentData(request: PaymentDataRequest): Task<PaymentData> = Tasks.forException(
    AutoResolveHelper.SheetRequired(
      Intent(ACTION_PAYMENT_SHEET).putExtra(EXTRA_REQUEST, request.toJson()).putExtra(EXTRA_ENVIRONMENT, environment)
    )
  )

  companion object {
    const val ACTION_PAYMENT_SHEET = "com.google.android.gms.wallet.PAYMENT_SHEET"
    const val EXTRA_REQUEST = "paymentDataRequest"
    const val EXTRA_ENVIRONMENT = "environment"

    /** Whether the device can pay with Google Pay: a test's own call sets it. */
    @JvmStatic
    var readyToPay = false
  }
}
