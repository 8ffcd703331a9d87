// Stand-in for the Google Pay API of play-services-wallet (a payment service, not served).
package com.google.android.gms.wallet

import android.content.Intent

/** The request of PaymentsClient.isReadyToPay, as the JSON of the Google Pay API. */
class IsReadyToPayRequest private constructor(private val json: String) {
  companion object {
    @JvmStatic
    fun fromJson(json: String) = IsReadyToPayRequest(json)
  }
}

/** What the payment sheet asks the user for, as the JSON of the Google Pay API. */
class PaymentDataRequest private constructor(private val json: String) {
  fun toJson() = json

  companion object {
    @JvmStatic
    fun fromJson(json: String) = PaymentDataRequest(json)
  }
}

/** What the user chose on the payment sheet: its JSON, carried by the sheet's result intent. */
class PaymentData private constructor(private val json: String) {
  fun toJson() = json

  companion object {
    /** The extra of the sheet's result that holds the payment data JSON. */
    const val EXTRA_PAYMENT_DATA = "com.google.android.gms.wallet.PaymentData"

    @JvmStatic
    fun getFromIntent(intent: Intent) = intent.getStringExtra(EXTRA_PAYMENT_DATA)?.let(::PaymentData)
  }
}
