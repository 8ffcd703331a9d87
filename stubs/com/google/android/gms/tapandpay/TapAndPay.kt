// Stand-in for Google's TapAndPay API (play-services-tapandpay: push provisioning to the device's
// wallet app, a payment service, not served), with the members the app calls. Tasks are the real
// play-services-tasks. The device has no wallet until a test's own call sets [TapAndPay.wallet];
// pushTokenize and tokenize start the wallet app's activity for result carrying the request, and
// the test answers it as the wallet app would.
package com.google.android.gms.tapandpay

import android.app.Activity
import android.content.Context
import android.content.Intent
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.common.api.Status
import com.google.android.gms.tapandpay.issuer.PushTokenizeRequest
import com.google.android.gms.tapandpay.issuer.TokenInfo
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks

object TapAndPay {
  /** The status code of a call that needs a wallet on a device that has none. */
  const val TAP_AND_PAY_NO_ACTIVE_WALLET = 15002
  const val ACTION_PUSH_TOKENIZE = "com.google.android.gms.tapandpay.PUSH_TOKENIZE"
  const val ACTION_TOKENIZE = "com.google.android.gms.tapandpay.TOKENIZE"

  /** What the device's wallet app holds: its wallet id, the device's hardware id and the tokens. */
  class Wallet(val walletId: String, val hardwareId: String, val tokens: List<TokenInfo> = emptyList())

  /** The device's wallet: none until a test's own call sets it. */
  @JvmStatic
  var wallet: Wallet? = null

  /**
   * Ignores the context, which the real getClient uses to reach Google Play services, and every
   * client here reads the one shared wallet.
   */
  @JvmStatic
  fun getClient(context: Context) = TapAndPayClient()
}

class TapAndPayClient internal constructor() {
  val stableHardwareId: Task<String> get() = fromWallet { it.hardwareId }
  val activeWalletId: Task<String> get() = fromWallet { it.walletId }

  fun listTokens(): Task<List<TokenInfo>> = fromWallet { it.tokens }

  /** Opens the wallet app to add the card of [request]; its result reaches [activity] under [requestCode]. */
  fun pushTokenize(activity: Activity, request: PushTokenizeRequest, requestCode: Int) =
    activity.startActivityForResult(Intent(TapAndPay.ACTION_PUSH_TOKENIZE).putExtra("request", request), requestCode)

  /** Opens the wallet app to activate the token [tokenReferenceId] again. */
  fun tokenize(activity: Activity, tokenReferenceId: String, tokenServiceProvider: Int, displayName: String, network: Int, requestCode: Int) =
    activity.startActivityForResult(
      Intent(TapAndPay.ACTION_TOKENIZE)
        .putExtra("tokenReferenceId", tokenReferenceId)
        .putExtra("tokenServiceProvider", tokenServiceProvider)
        .putExtra("displayName", displayName)
        .putExtra("network", network),
      requestCode,
    )

  /**
   * Each read gives a task that is already complete, whereas the real client's tasks finish later,
   * after a call to Google Play services.
   */
  private fun <T> fromWallet(read: (TapAndPay.Wallet) -> T): Task<T> {
    val wallet = TapAndPay.wallet
      ?: return Tasks.forException(ApiException(Status(TapAndPay.TAP_AND_PAY_NO_ACTIVE_WALLET, "No active wallet")))
    return Tasks.forResult(read(wallet))
  }
}
