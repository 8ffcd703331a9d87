// Stand-in for the Google Pay API of play-services-wallet (a payment service, not served).
package com.google.android.gms.wallet.button

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.StateListDrawable
import android.widget.Button

/** The Google Pay button, drawn plain: the theme's colours (darker when pressed) and a word for its type. */
class PayButton(context: Context) : Button(context) {
  /**
   * Reads only the theme, type and corner radius, and ignores allowedPaymentMethods, which the
   * real button uses to offer its payment methods.
   */
  fun initialize(options: ButtonOptions) {
    val dark = options.buttonTheme == ButtonConstants.ButtonTheme.DARK
    val word = WORDS[options.buttonType]
    text = if (word == null) "Google Pay" else "$word with Google Pay"
    setTextColor(if (dark) Color.WHITE else Color.BLACK)
    val radius = options.cornerRadius * resources.displayMetrics.density
    fun shape(color: Int) = GradientDrawable().apply {
      setColor(color)
      cornerRadius = radius
      setStroke(1, Color.DKGRAY)
    }
    background = StateListDrawable().apply {
      addState(intArrayOf(android.R.attr.state_pressed), shape(if (dark) Color.DKGRAY else Color.LTGRAY))
      addState(intArrayOf(), shape(if (dark) Color.BLACK else Color.WHITE))
    }
  }

  private companion object {
    val WORDS = ButtonConstants.ButtonType.run {
      mapOf(BUY to "Buy", BOOK to "Book", CHECKOUT to "Checkout", DONATE to "Donate", ORDER to "Order", PAY to "Pay", SUBSCRIBE to "Subscribe")
    }
  }
}
