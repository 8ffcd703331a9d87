// Stand-in for the Google Pay API of play-services-wallet (a payment service, not served).
package com.google.android.gms.wallet.button

object ButtonConstants {
  object ButtonTheme {
    const val DARK = 1
    const val LIGHT = 2
  }

  object ButtonType {
    const val BUY = 1
    const val BOOK = 2
    const val CHECKOUT = 3
    const val DONATE = 4
    const val ORDER = 5
    const val PAY = 6
    const val SUBSCRIBE = 7
    const val PLAIN = 8
  }
}

/** How a PayButton looks and which payment methods it offers (Google Pay API JSON). */
class ButtonOptions private constructor(
  val buttonTheme: Int,
  val buttonType: Int,
  val cornerRadius: Int,
  val allowedPaymentMethods: String,
) {
  class Builder internal constructor() {
    private var buttonTheme = ButtonConstants.ButtonTheme.DARK
    private var buttonType = ButtonConstants.ButtonType.BUY
    private var cornerRadius = 0
    private var allowedPaymentMethods = "[]"

    fun setButtonTheme(theme: Int) = apply { buttonTheme = theme }

    fun setButtonType(type: Int) = apply { buttonType = type }

    fun setCornerRadius(radius: Int) = apply { cornerRadius = radius }

    fun setAllowedPaymentMethods(json: String) = apply { allowedPaymentMethods = json }

    fun build() = ButtonOptions(buttonTheme, buttonType, cornerRadius, allowedPaymentMethods)
  }

  companion object {
    @JvmStatic
    fun newBuilder() = Builder()
  }
}
