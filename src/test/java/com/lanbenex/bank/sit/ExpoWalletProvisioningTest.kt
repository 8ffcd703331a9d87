package com.lanbenex.bank.sit

import android.app.Activity
import android.content.Intent
import android.os.Looper
import com.google.android.gms.tapandpay.TapAndPay
import com.google.android.gms.tapandpay.issuer.PushTokenizeRequest
import com.google.android.gms.tapandpay.issuer.TokenInfo
import com.lanbenex.bank.MainActivity
import expo.modules.ReactActivityDelegateWrapper
import expo.modules.kotlin.AppContext
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBuild

@RunWith(RobolectricTestRunner::class)
class ExpoWalletProvisioningTest {
  private val module = "ExpoWalletProvisioningView"
  private val host = Robolectric.buildActivity(MainActivity::class.java).setup().get()
  private val appContext: AppContext = (host.reactActivityDelegate as ReactActivityDelegateWrapper).appContext

  private fun token(last4: String, state: Int) = TokenInfo("ref$last4", "Lanbenex", last4, "99$last4", 4, state)

  private fun callAsync(function: String, arg: String): Any? {
    val promise = appContext.callAsync(module, function, arg)
    shadowOf(Looper.getMainLooper()).idle()
    return promise.value ?: promise.errorMessage
  }

  /** Sets the view's card as JS does and opens the WalletActivity it starts. */
  private fun open(): WalletActivity {
    val view = appContext.createView(module, host)
    val card = mapOf(
      "maskedCardNumber" to "**** **** **** 4321", "opaquePaymentCard" to "opaque", "cardDisplayName" to "Debit", "last4" to "4321",
      "addressLine1" to "1 Main St", "addressLine2" to "Apt 2", "countryCode" to "US", "city" to "Austin",
      "state" to "TX", "addressName" to "Ann Lee", "postalCode" to "78701",
    )
    appContext.setProp(view, "cardData", card)
    val started = shadowOf(host).nextStartedActivity
    assertEquals(WalletActivity::class.java.name, started.component!!.className)
    val wallet = Robolectric.buildActivity(WalletActivity::class.java, started).setup().get()
    shadowOf(Looper.getMainLooper()).idle()
    return wallet
  }

  /** Opens the WalletActivity for the view's card and returns it with the wallet app's request. */
  private fun provision(): Pair<WalletActivity, Intent> = open().let { it to shadowOf(it).nextStartedActivityForResult.intent }

  private fun events() = appContext.events.map { it.name to it.payload }

  @After
  fun noWallet() {
    TapAndPay.wallet = null
  }

  @Test
  fun fetchIdsGivesTheWalletAndHardwareIds() {
    TapAndPay.wallet = TapAndPay.Wallet("wallet-1", "hardware-1")
    assertEquals(mapOf("walletId" to "wallet-1", "hardwareId" to "hardware-1"), callAsync("fetchIds", ""))
  }

  @Test
  fun walletIsAvailableOnlyWithBothIdsAndRejectsWithoutAWallet() {
    assertEquals("15002: No active wallet", callAsync("isWalletAvailable", ""))
    TapAndPay.wallet = TapAndPay.Wallet("", "hardware-1")
    assertEquals(false, callAsync("isWalletAvailable", ""))
    TapAndPay.wallet = TapAndPay.Wallet("wallet-1", "hardware-1")
    assertEquals(true, callAsync("isWalletAvailable", ""))
  }

  @Test
  fun aCardIsProvisionedWhenItsTokenIsNeitherInState1Nor3() {
    TapAndPay.wallet = TapAndPay.Wallet("wallet-1", "hardware-1", listOf(token("1111", 5), token("3333", 3), token("4444", 1)))
    assertEquals(true, callAsync("isCardAlreadyProvisioned", "1111"))
    assertEquals(false, callAsync("isCardAlreadyProvisioned", "3333"))
    assertEquals(false, callAsync("isCardAlreadyProvisioned", "4444"))
    assertEquals(false, callAsync("isCardAlreadyProvisioned", "2222"))
  }

  @Test
  fun isSamsungFollowsTheManufacturer() {
    assertEquals(false, appContext.call(module, "isSamsung"))
    ShadowBuild.setManufacturer("Samsung")
    assertEquals(true, appContext.call(module, "isSamsung"))
  }

  @Test
  fun theCardIsPushedWithItsAddressAndSuccessReachesTheView() {
    TapAndPay.wallet = TapAndPay.Wallet("wallet-1", "hardware-1", listOf(token("4321", 5)))
    val (wallet, request) = provision()
    assertEquals(TapAndPay.ACTION_PUSH_TOKENIZE, request.action)
    val push = request.getSerializableExtra("request") as PushTokenizeRequest
    assertEquals("opaque|Debit|4321", "${String(push.opaquePaymentCard)}|${push.displayName}|${push.lastDigits}")
    assertEquals("1 Main St|Apt 2|Austin|78701", push.userAddress!!.run { "$address1|$address2|$locality|$postalCode" })
    shadowOf(wallet).receiveResult(request, Activity.RESULT_OK, Intent())
    assertEquals(listOf("onProvisioningSuccess" to emptyMap<String, Any>()), events())
    assertTrue(wallet.isFinishing)
  }

  @Test
  fun aTokenInState3IsTokenizedAgainAndACancelReachesTheView() {
    TapAndPay.wallet = TapAndPay.Wallet("wallet-1", "hardware-1", listOf(token("4321", 3)))
    val (wallet, request) = provision()
    assertEquals(TapAndPay.ACTION_TOKENIZE, request.action)
    assertEquals("ref4321", request.getStringExtra("tokenReferenceId"))
    shadowOf(wallet).receiveResult(request, Activity.RESULT_CANCELED, null)
    assertEquals(listOf("onProvisioningFailure" to mapOf("reason" to "Cancelled")), events())
    assertTrue(wallet.isFinishing)
  }

  @Test
  fun tokensThatCannotBeListedAreAFailure() {
    val wallet = open()
    assertEquals(listOf("onProvisioningFailure" to mapOf("reason" to "Failure")), events())
    assertTrue(wallet.isFinishing)
  }

  @Test
  fun anyOtherResultIsAFailure() {
    TapAndPay.wallet = TapAndPay.Wallet("wallet-1", "hardware-1")
    val (wallet, request) = provision()
    shadowOf(wallet).receiveResult(request, Activity.RESULT_FIRST_USER, null)
    assertEquals(listOf("onProvisioningFailure" to mapOf("reason" to "Failure")), events())
    assertTrue(wallet.isFinishing)
  }
}
