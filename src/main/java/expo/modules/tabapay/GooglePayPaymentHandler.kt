/*
 * Bridges an Expo module to Google Pay: it checks whether the device can pay and runs one payment
 * flow whose result comes back later through the hosting activity. requestPayment validates the
 * request map and stores its promise in pendingPromise. It then builds a version 2 payment request
 * in JSON and passes the loadPaymentData task to AutoResolveHelper with
 * LOAD_PAYMENT_DATA_REQUEST_CODE. handleActivityResult must then be called with that activity
 * result; it takes and clears the pending promise and settles it by result code. On success the
 * gateway token is returned both raw and as unpadded URL-safe Base64, together with the card
 * network and description.
 */
package expo.modules.tabapay

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.util.Base64
import android.util.Log
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.wallet.AutoResolveHelper
import com.google.android.gms.wallet.IsReadyToPayRequest
import com.google.android.gms.wallet.PaymentData
import com.google.android.gms.wallet.PaymentDataRequest
import com.google.android.gms.wallet.PaymentsClient
import com.google.android.gms.wallet.Wallet
import com.google.android.gms.wallet.WalletConstants
import expo.modules.kotlin.Promise
import kotlin.text.Charsets
import org.json.JSONArray
import org.json.JSONObject

class GooglePayPaymentHandler {

  /**
   * Holds the promise of the payment in flight between requestPayment and handleActivityResult;
   * while it is non-null, every new requestPayment is rejected.
   */
  private var pendingPromise: Promise? = null
  /**
   * Client from the latest requestPayment, built with that request's environment; canMakePayments
   * builds its own local client instead.
   */
  private var paymentsClient: PaymentsClient? = null

  /**
   * Checks whether Google Pay is available on this device.
   */
  fun canMakePayments(context: Context, environment: Int?, promise: Promise) {
    // A null environment falls back to the test environment, so production must be passed
    // explicitly.
    val walletOptions = Wallet.WalletOptions.Builder()
      .setEnvironment(environment ?: WalletConstants.ENVIRONMENT_TEST)
      .build()
    val client = Wallet.getPaymentsClient(context, walletOptions)

    val isReadyRequest = IsReadyToPayRequest.fromJson(
      buildIsReadyToPayRequest().toString()
    )

    // The promise is resolved, never rejected: an ApiException is logged and reported as false.
    client.isReadyToPay(isReadyRequest)
      .addOnCompleteListener { task ->
        try {
          // Comparing with true turns a null result into false.
          val available = task.getResult(ApiException::class.java) == true
          promise.resolve(available)
        } catch (e: ApiException) {
          Log.w(TAG, "isReadyToPay failed", e)
          promise.resolve(false)
        }
      }
  }

  /**
   * Launches the Google Pay payment sheet and returns the token data.
   */
  fun requestPayment(
    activity: Activity,
    request: Map<String, Any?>,
    promise: Promise
  ) {
    // Extract values from the request map
    val gateway = request["gateway"] as? String
    val gatewayMerchantId = request["gatewayMerchantId"] as? String
    val merchantName = request["merchantName"] as? String
    val countryCode = request["countryCode"] as? String
    val currencyCode = request["currencyCode"] as? String
    val totalPrice = request["totalPrice"] as? String
    // A missing or non-string status becomes FINAL.
    val totalPriceStatus = (request["totalPriceStatus"] as? String) ?: "FINAL"
    // Only a Double is accepted, as numbers come over the JS bridge; any other type, or no value,
    // gives the test environment.
    val environment = (request["environment"] as? Double)?.toInt() ?: WalletConstants.ENVIRONMENT_TEST
    // A missing or non-boolean flag counts as false, here and in the next two lines.
    val emailRequired = request["emailRequired"] as? Boolean ?: false
    val shippingAddressRequired = request["shippingAddressRequired"] as? Boolean ?: false
    val billingAddressRequired = request["billingAddressRequired"] as? Boolean ?: false

    // Validate required fields
    if (pendingPromise != null) {
      promise.reject("PaymentInProgress", "A Google Pay payment is already in progress.", null)
      return
    }
    // Values of the wrong type were already turned into null by the as? casts, so they are
    // rejected here too.
    if (gateway.isNullOrEmpty() || gatewayMerchantId.isNullOrEmpty()) {
      promise.reject("InvalidRequest", "gateway and gatewayMerchantId are required.", null)
      return
    }
    if (merchantName.isNullOrEmpty() || countryCode.isNullOrEmpty() ||
      currencyCode.isNullOrEmpty() || totalPrice.isNullOrEmpty()) {
      promise.reject("InvalidRequest", "merchantName, countryCode, currencyCode, and totalPrice are required.", null)
      return
    }

    // Extract allowed card networks
    @Suppress("UNCHECKED_CAST")
    val allowedCardNetworks = (request["allowedCardNetworks"] as? List<String>)
      ?: listOf("AMEX", "DISCOVER", "JCB", "MASTERCARD", "VISA")

    // Store the promise for the activity result
    pendingPromise = promise

    val walletOptions = Wallet.WalletOptions.Builder()
      .setEnvironment(environment)
      .build()
    // Kept in the field so that loadPaymentData below runs on this activity-bound client.
    paymentsClient = Wallet.getPaymentsClient(activity, walletOptions)

    // Build the payment data request
    val paymentDataRequestJson = buildPaymentDataRequest(
      gateway = gateway,
      gatewayMerchantId = gatewayMerchantId,
      merchantName = merchantName,
      countryCode = countryCode,
      currencyCode = currencyCode,
      totalPrice = totalPrice,
      totalPriceStatus = totalPriceStatus,
      allowedCardNetworks = allowedCardNetworks,
      emailRequired = emailRequired,
      shippingAddressRequired = shippingAddressRequired,
      billingAddressRequired = billingAddressRequired
    )

    val paymentDataRequest = PaymentDataRequest.fromJson(paymentDataRequestJson.toString())

    // AutoResolveHelper shows the payment sheet and delivers the outcome to the activity's
    // onActivityResult with this request code; from there it must reach handleActivityResult.
    AutoResolveHelper.resolveTask(
      paymentsClient!!.loadPaymentData(paymentDataRequest),
      activity,
      LOAD_PAYMENT_DATA_REQUEST_CODE
    )
  }

  /**
   * Handles the result of the Google Pay activity and settles the pending promise.
   */
  fun handleActivityResult(resultCode: Int, data: Intent?) {
    // A result with no pending payment is ignored. The request code is not checked here, so only
    // results for LOAD_PAYMENT_DATA_REQUEST_CODE should be passed in.
    val promise = pendingPromise ?: return
    // Cleared before any branch runs, so each promise is settled at most once and a new payment
    // can start afterwards.
    pendingPromise = null

    when (resultCode) {
      Activity.RESULT_OK -> {
        if (data != null) {
          val paymentData = PaymentData.getFromIntent(data)
          if (paymentData != null) {
            handlePaymentSuccess(paymentData, promise)
          } else {
            promise.reject("PaymentFailed", "No payment data returned.", null)
          }
        } else {
          promise.reject("PaymentFailed", "No data returned from Google Pay.", null)
        }
      }
      Activity.RESULT_CANCELED -> {
        promise.reject("PaymentCancelled", "Google Pay payment was cancelled by the user.", null)
      }
      AutoResolveHelper.RESULT_ERROR -> {
        // data may be null here; the status is then null and the message falls back to "Unknown
        // error".
        val status = AutoResolveHelper.getStatusFromIntent(data)
        val message = status?.statusMessage ?: "Unknown error"
        Log.e(TAG, "loadPaymentData failed: code=${status?.statusCode}, message=$message")
        promise.reject("PaymentError", message, null)
      }
      else -> {
        // Any other result code still rejects, so the promise is never left unsettled.
        promise.reject("PaymentError", "Unexpected result code: $resultCode", null)
      }
    }
  }

  private fun handlePaymentSuccess(paymentData: PaymentData, promise: Promise) {
    try {
      // A missing paymentMethodData, tokenizationData or token makes the getters throw
      // JSONException, which is caught below and rejected as PaymentParseError.
      val paymentJson = JSONObject(paymentData.toJson())
      val paymentMethodData = paymentJson.getJSONObject("paymentMethodData")
      val tokenizationData = paymentMethodData.getJSONObject("tokenizationData")
      val tokenJson = tokenizationData.getString("token")

      // Base64-encode the raw token JSON for use with TabaPay
      val encodedToken = encodeTokenForTabaPay(tokenJson)

      // Also extract card info for display
      val cardInfo = paymentMethodData.optJSONObject("info")
      // A missing info object or cardNetwork both give an empty string.
      val cardNetwork = cardInfo?.optString("cardNetwork", "") ?: ""
      val cardDescription = paymentMethodData.optString("description", "")

      // rawToken keeps the token JSON string exactly as Google Pay returned it; encodedToken
      // carries the same bytes in Base64.
      val response = mapOf(
        "rawToken" to tokenJson,
        "encodedToken" to encodedToken,
        "cardNetwork" to cardNetwork,
        "cardDescription" to cardDescription
      )

      promise.resolve(response)
    } catch (e: Exception) {
      Log.e(TAG, "Error parsing payment data", e)
      promise.reject("PaymentParseError", "Failed to parse Google Pay response: ${e.localizedMessage}", e)
    }
  }

  /**
   * Encodes the Google Pay token JSON for TabaPay as URL-safe Base64
   * without padding or line wraps.
   */
  private fun encodeTokenForTabaPay(rawTokenJson: String): String {
    // Encodes UTF-8 bytes, so non-ASCII characters are preserved. For example, "{}" becomes "e30"
    // once the padding "=" is dropped, and URL_SAFE writes - and _ where standard Base64 would use
    // + and /.
    val tokenBytes = rawTokenJson.toByteArray(Charsets.UTF_8)
    return Base64.encodeToString(tokenBytes, Base64.URL_SAFE or Base64.NO_WRAP or Base64.NO_PADDING)
  }

  /**
   * The readiness check always uses the full five-network list, whatever networks a later payment
   * request allows.
   */
  private fun buildIsReadyToPayRequest(): JSONObject {
    return JSONObject()
      .put("apiVersion", 2)
      .put("apiVersionMinor", 0)
      .put("allowedPaymentMethods", JSONArray().put(
        JSONObject()
          .put("type", "CARD")
          .put("parameters", JSONObject()
            .put("allowedAuthMethods", JSONArray().put("CRYPTOGRAM_3DS"))
            .put("allowedCardNetworks", JSONArray()
              .put("AMEX")
              .put("DISCOVER")
              .put("JCB")
              .put("MASTERCARD")
              .put("VISA"))
          )
      ))
  }

  /**
   * Builds the full payment request. billingAddressRequired goes inside the card parameters, while
   * the email and shipping flags sit at the top level. PAYMENT_GATEWAY tokenization makes the
   * returned token target the given gateway and gatewayMerchantId.
   */
  private fun buildPaymentDataRequest(
    gateway: String,
    gatewayMerchantId: String,
    merchantName: String,
    countryCode: String,
    currencyCode: String,
    totalPrice: String,
    totalPriceStatus: String,
    allowedCardNetworks: List<String>,
    emailRequired: Boolean,
    shippingAddressRequired: Boolean,
    billingAddressRequired: Boolean
  ): JSONObject {
    // Keeps the caller's order; an empty list is passed through as an empty array.
    val allowedNetworksArray = JSONArray()
    allowedCardNetworks.forEach { allowedNetworksArray.put(it) }

    return JSONObject()
      .put("apiVersion", 2)
      .put("apiVersionMinor", 0)
      .put("allowedPaymentMethods", JSONArray().put(
        JSONObject()
          .put("type", "CARD")
          .put("parameters", JSONObject()
            .put("allowedAuthMethods", JSONArray().put("CRYPTOGRAM_3DS"))
            .put("allowedCardNetworks", allowedNetworksArray)
            .put("billingAddressRequired", billingAddressRequired)
          )
          .put("tokenizationSpecification", JSONObject()
            .put("type", "PAYMENT_GATEWAY")
            .put("parameters", JSONObject()
              .put("gateway", gateway)
              .put("gatewayMerchantId", gatewayMerchantId)
            )
          )
      ))
      .put("transactionInfo", JSONObject()
        .put("totalPrice", totalPrice)
        .put("totalPriceStatus", totalPriceStatus)
        .put("countryCode", countryCode)
        .put("currencyCode", currencyCode)
      )
      .put("merchantInfo", JSONObject()
        .put("merchantName", merchantName)
      )
      .put("emailRequired", emailRequired)
      .put("shippingAddressRequired", shippingAddressRequired)
  }

  companion object {
    /**
     * Must match the request code under which the activity forwards results to
     * handleActivityResult.
     */
    const val LOAD_PAYMENT_DATA_REQUEST_CODE = 53791
    private const val TAG = "GooglePayHandler"
  }
}
