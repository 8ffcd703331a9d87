// Stand-in for the Google Pay API of play-services-wallet (a payment service, not served).
package com.google.android.gms.wallet

import android.content.Context

object Wallet {
  class WalletOptions private constructor(val environment: Int) {
    class Builder {
      private var environment = WalletConstants.ENVIRONMENT_TEST

      fun setEnvironment(environment: Int) = apply { this.environment = environment }

      fun build() = WalletOptions(environment)
    }
  }

  /**
   * Ignores the context, which the real call uses to reach Google Play services.
   */
  @JvmStatic
  fun getPaymentsClient(context: Context, options: WalletOptions) = PaymentsClient(options.environment)
}

object WalletConstants {
  const val ENVIRONMENT_TEST = 3
}
