/*
 * Exercises the payment module end to end through the app's Expo context: 3-D Secure setup,
 * initiation and challenge, RSA encryption of card data, Google Pay readiness and the payment
 * sheet, the rejection codes, and the pay button view. call() runs a function and then idles the
 * main looper. answerSheet() plays the device's part by returning a result for the sheet the
 * module started. Readiness is a static flag on PaymentsClient that all tests share, so each test
 * sets the value it needs and notReady() clears it afterwards.
 */
package expo.modules.tabapay

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.util.Base64
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import com.cardinalcommerce.cardinalmobilesdk.Cardinal
import com.cardinalcommerce.cardinalmobilesdk.enums.CardinalActionCode
import com.google.android.gms.common.api.CommonStatusCodes
import com.google.android.gms.common.api.Status
import com.google.android.gms.wallet.AutoResolveHelper
import com.google.android.gms.wallet.PaymentData
import com.google.android.gms.wallet.PaymentsClient
import com.lanbenex.bank.MainActivity
import expo.modules.ReactActivityDelegateWrapper
import expo.modules.kotlin.AppContext
import expo.modules.kotlin.PromiseImpl
import java.security.KeyPairGenerator
import javax.crypto.Cipher
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ExpoTabapayModuleTest {
  private val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
  private val appContext = (activity.reactActivityDelegate as ReactActivityDelegateWrapper).appContext
  /**
   * A complete Google Pay request; the rejection test drops gateway or totalPrice from it and
   * expects InvalidRequest.
   */
  private val payment = mapOf(
    "gateway" to "tabapay", "gatewayMerchantId" to "m-1", "merchantName" to "Lanbenex",
    "countryCode" to "US", "currencyCode" to "USD", "totalPrice" to "10.00",
  )

  /** The device's Google Pay is not ready again after a test that made it so. */
  @After
  fun notReady() {
    PaymentsClient.readyToPay = false
  }

  /**
   * host lets a test use an AppContext with no activity. Idling after the call runs the
   * main-thread work the call queued, but a promise that waits for a sheet result or a challenge
   * answer stays pending.
   */
  private fun call(function: String, vararg args: Any?, host: AppContext = appContext): PromiseImpl =
    host.callAsync("ExpoTabapay", function, *args).also { shadowOf(Looper.getMainLooper()).idle() }

  private fun jwt(claims: String) =
    listOf("""{"alg":"HS256"}""", claims).joinToString(".", postfix = ".sig") {
      Base64.encodeToString(it.toByteArray(), Base64.URL_SAFE or Base64.NO_WRAP or Base64.NO_PADDING)
    }

  /**
   * The two numbers are the timeouts that the rejection test sets to 0 to get InvalidTimeout;
   * setup resolves null even with the fractional font size 15.9.
   */
  private fun setUp3DS() = call("setup3DS", "Staging", 5000.0, 10000.0, "native", mapOf("buttons" to mapOf("verify" to mapOf("textFontSize" to 15.9))))

  private fun answerSheet(resultCode: Int, data: Intent?): Intent {
    val sheet = shadowOf(activity).nextStartedActivityForResult
    // Checks that the start carried the payment sheet's request code before answering it, so any
    // other activity start fails the test here.
    assertEquals(GooglePayPaymentHandler.LOAD_PAYMENT_DATA_REQUEST_CODE, sheet.requestCode)
    shadowOf(activity).receiveResult(sheet.intent, resultCode, data)
    return sheet.intent
  }

  @Test
  fun threeDSecureInitiatesWithTheServerJwtAndSettlesTheChallenge() {
    // Setup must come first; initiation then resolves with the jti claim of the server JWT,
    // session-1 here.
    assertEquals("resolved null", setUp3DS().toString())
    assertEquals("resolved session-1", call("initiate3DS", jwt("""{"jti":"session-1","iss":"api","iat":1}""")).toString())
    val challenge = call("startChallengeAndValidate", "txn-1", Base64.encodeToString("{}".toByteArray(), Base64.NO_WRAP))
    // The challenge promise stays pending after idling until the SDK instance reports an action
    // code.
    assertFalse(challenge.isSettled)
    Cardinal.getInstance().answerChallenge(CardinalActionCode.SUCCESS)
    val result = challenge.value as Map<*, *>
    assertEquals("SUCCESS", result["actionCode"])
    // The second segment of serverJwt holds its claims, URL-safe encoded; they carry the
    // transaction id passed to startChallengeAndValidate.
    val serverJwt = (result["serverJwt"] as String).split('.')[1]
    assertEquals("txn-1", JSONObject(String(Base64.decode(serverJwt, Base64.URL_SAFE))).getString("TransactionId"))
  }

  @Test
  fun encryptDataEncryptsForTheHolderOfThePrivateKey() {
    // The public key goes in as base64 X.509 bytes. Only the matching private key with OAEP SHA-1
    // padding gets the text back, so the test fixes the padding the module must use.
    val keys = KeyPairGenerator.getInstance("RSA").apply { initialize(2048) }.generateKeyPair()
    val key = Base64.encodeToString(keys.public.encoded, Base64.NO_WRAP)
    val encrypted = call("encryptData", "4111111111111111|12/30|123", key).value as String
    val cipher = Cipher.getInstance("RSA/ECB/OAEPWithSHA-1AndMGF1Padding").apply { init(Cipher.DECRYPT_MODE, keys.private) }
    assertEquals("4111111111111111|12/30|123", String(cipher.doFinal(Base64.decode(encrypted, Base64.DEFAULT))))
  }

  @Test
  fun googlePayChecksReadinessAndSettlesFromTheSheetsResult() {
    PaymentsClient.readyToPay = false
    // Readiness follows the static flag, and the argument may be null or a number.
    assertEquals("resolved false", call("canMakeGooglePayPayments", null).toString())
    PaymentsClient.readyToPay = true
    assertEquals("resolved true", call("canMakeGooglePayPayments", 3.0).toString())

    val paid = call("showGooglePay", payment + ("allowedCardNetworks" to listOf("VISA")))
    val paymentData = """{"description":"Visa 1111","info":{"cardNetwork":"VISA"},"tokenizationData":{"token":"{}"}}"""
    val sheet = answerSheet(Activity.RESULT_OK, Intent().putExtra(PaymentData.EXTRA_PAYMENT_DATA, """{"paymentMethodData":$paymentData}"""))
    // Reads back the request the module put in the sheet's Intent: the gatewayMerchantId must
    // reach the tokenization parameters of the first payment method.
    val request = JSONObject(sheet.getStringExtra(PaymentsClient.EXTRA_REQUEST)!!)
    assertEquals("m-1", request.getJSONArray("allowedPaymentMethods").getJSONObject(0)
      .getJSONObject("tokenizationSpecification").getJSONObject("parameters").getString("gatewayMerchantId"))
    // The resolved map takes the token, card network and description from paymentMethodData, and
    // gives the token both raw and encoded.
    assertEquals(mapOf("rawToken" to "{}", "encodedToken" to "e30", "cardNetwork" to "VISA", "cardDescription" to "Visa 1111"), paid.value)

    val cancelled = call("showGooglePay", payment)
    answerSheet(Activity.RESULT_CANCELED, null)
    // Closing the sheet with RESULT_CANCELED rejects with PaymentCancelled rather than resolving.
    assertEquals("PaymentCancelled", cancelled.errorCode)
  }

  @Test
  fun rejectsWhatItCannotDo() {
    // A timeout of 0 gives InvalidTimeout; with valid timeouts of 1, an unknown environment gives
    // InvalidEnvironment.
    assertEquals("InvalidTimeout", call("setup3DS", "staging", 0, 1, "both", emptyMap<String, Any>()).errorCode)
    assertEquals("InvalidEnvironment", call("setup3DS", "dev", 1, 1, "both", emptyMap<String, Any>()).errorCode)
    // The initiation checks below need a completed setup, so a valid setup runs first.
    setUp3DS()
    assertEquals("MissingJWT", call("initiate3DS", "").errorCode)
    // A JWT whose claims lack jti fails with InitFailed.
    assertEquals("InitFailed", call("initiate3DS", jwt("""{"iss":"api","iat":1}""")).errorCode)
    assertEquals("MissingChallengeData", call("startChallengeAndValidate", "", "e30=").errorCode)
    // A challenge needs a successful initiation, hence session-2; CANCEL from the SDK then rejects
    // with ChallengeCancelled.
    call("initiate3DS", jwt("""{"jti":"session-2","iss":"api","iat":1}"""))
    val challenge = call("startChallengeAndValidate", "txn-2", "e30=")
    Cardinal.getInstance().answerChallenge(CardinalActionCode.CANCEL)
    assertEquals("ChallengeCancelled", challenge.errorCode)

    // An AppContext with no activity: the readiness check rejects with NoContext and showing the
    // sheet rejects with NoActivity.
    val noActivity = AppContext(null, null, listOf(ExpoTabapayModule::class.java))
    assertEquals("NoContext", call("canMakeGooglePayPayments", null, host = noActivity).errorCode)
    assertEquals("NoActivity", call("showGooglePay", payment, host = noActivity).errorCode)
    assertEquals("InvalidRequest", call("showGooglePay", payment - "gateway").errorCode)
    assertEquals("InvalidRequest", call("showGooglePay", payment - "totalPrice").errorCode)
    // Only one sheet may be open. A second call while the first is pending rejects at once with
    // PaymentInProgress, and the first, answered RESULT_OK with no data, rejects with
    // PaymentFailed.
    val failed = call("showGooglePay", payment)
    assertEquals("PaymentInProgress", call("showGooglePay", payment).errorCode)
    answerSheet(Activity.RESULT_OK, null)
    assertEquals("PaymentFailed", failed.errorCode)
    val error = call("showGooglePay", payment)
    // With RESULT_ERROR, the message of the Status in the Intent becomes the rejection message.
    answerSheet(AutoResolveHelper.RESULT_ERROR, Intent().putExtra(AutoResolveHelper.EXTRA_STATUS, Status(CommonStatusCodes.INTERNAL_ERROR, "Declined")))
    assertEquals("rejected PaymentError: Declined", error.toString())
  }

  @Test
  fun payButtonMergesItsPropsIntoOneRebuildAndSendsPresses() {
    val view = appContext.createView("ExpoTabapay", activity) as ViewGroup
    activity.addContentView(view, ViewGroup.LayoutParams(300, 60))
    // The listener is attached before any prop is set, so every child the view adds is counted.
    var builds = 0
    view.setOnHierarchyChangeListener(object : ViewGroup.OnHierarchyChangeListener {
      override fun onChildViewAdded(parent: View, child: View) { builds++ }
      override fun onChildViewRemoved(parent: View, child: View) {}
    })
    appContext.setProp(view, "buttonTheme", "LIGHT")
    appContext.setProp(view, "buttonType", "buy")
    appContext.setProp(view, "cornerRadius", 12.0)
    appContext.setProp(view, "allowedCardNetworks", listOf("VISA"))
    // All four props are set before the looper runs, and only one child is added afterwards, so
    // they were merged into a single rebuild.
    shadowOf(Looper.getMainLooper()).idle()
    assertEquals(1, builds)
    assertEquals(1, view.childCount)
    val button = view.getChildAt(0) as Button
    // buttonType buy gives the Buy with Google Pay label.
    assertEquals("Buy with Google Pay", button.text)
    button.performClick()
    // A press is sent as onButtonPress with an empty payload and is recorded as the AppContext's
    // last event.
    assertEquals(AppContext.Event(view, "onButtonPress", emptyMap<String, Any>()), appContext.events.last())
  }
}
