/*
 * Connects a JavaScript app to Cardinal's 3-D Secure SDK and to Google Pay through an Expo module
 * that exposes async functions and a Google Pay button view. The 3DS calls must run in order:
 * setup3DS checks its arguments, builds configuration parameters in create3DSConfiguration and
 * configures the shared session; only after that succeeds do initiate3DS and
 * startChallengeAndValidate pass the configured check. All Google Pay calls go to one handler
 * instance, which also receives the payment sheet's activity result. encryptData resolves with
 * whatever encryptDataWithPublicKey returns.
 */
package expo.modules.tabapay

import android.content.Context

import com.cardinalcommerce.cardinalmobilesdk.Cardinal
import com.cardinalcommerce.cardinalmobilesdk.enums.CardinalEnvironment
import com.cardinalcommerce.cardinalmobilesdk.enums.CardinalRenderType
import com.cardinalcommerce.cardinalmobilesdk.enums.CardinalUiType
import com.cardinalcommerce.cardinalmobilesdk.models.CardinalConfigurationParameters
import com.cardinalcommerce.shared.models.enums.ButtonType
import com.cardinalcommerce.shared.userinterfaces.ButtonCustomization
import com.cardinalcommerce.shared.userinterfaces.LabelCustomization
import com.cardinalcommerce.shared.userinterfaces.TextBoxCustomization
import com.cardinalcommerce.shared.userinterfaces.ToolbarCustomization
import com.cardinalcommerce.shared.userinterfaces.UiCustomization

import expo.modules.kotlin.Promise
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition
import expo.modules.kotlin.views.decorators.UseCSSProps

import org.json.JSONArray

import java.util.Locale

class ExpoTabapayModule : Module() {
  /**
   * Obtained once when the module is created; setup3DS, initiate3DS and startChallengeAndValidate
   * all call this same object.
   */
  private var session: Cardinal = Cardinal.getInstance()
  /** Set once setup3DS has configured [session]; until then initiate3DS and startChallengeAndValidate reject. */
  private var configured = false
  /**
   * One instance serves canMakeGooglePayPayments, showGooglePay and OnActivityResult, so a result
   * reaches the same handler that requestPayment was called on.
   */
  private val googlePayHandler = GooglePayPaymentHandler()
  override fun definition() = ModuleDefinition {
    Name("ExpoTabapay")

    // Only results carrying the Google Pay request code are forwarded; results with any other
    // request code are ignored here.
    OnActivityResult { _, (requestCode, resultCode, data) ->
      // Request code used when launching the Google Pay sheet
      if (requestCode == GooglePayPaymentHandler.LOAD_PAYMENT_DATA_REQUEST_CODE) {
        googlePayHandler.handleActivityResult(resultCode, data)
      }
    }

    AsyncFunction("setup3DS") { environment: String, timeoutMs: Int, challengeTimeoutMs: Int, uiType: String, uiConfig: Map<String, Any?>, promise: Promise ->
      if (timeoutMs <= 0 || challengeTimeoutMs <= 0) {
        promise.reject("InvalidTimeout", "Timeout values must be greater than zero.", null)
        return@AsyncFunction
      }
      // The check ignores case, so "Production" passes as "production"; any other value, such as
      // "sandbox", rejects.
      val normalizedEnvironment = environment.lowercase(Locale.ROOT)
      if (normalizedEnvironment != "production" && normalizedEnvironment != "staging") {
        promise.reject("InvalidEnvironment", "Environment must be either 'production' or 'staging'.", null)
        return@AsyncFunction
      }
      try {
        val configuration = create3DSConfiguration(
          environment = normalizedEnvironment,
          timeoutMs = timeoutMs,
          challengeTimeoutMs = challengeTimeoutMs,
          uiType = uiType,
          uiConfig = uiConfig
        )
        // If create3DSConfiguration or configure throws, the catch rejects with ConfigurationError
        // and configured keeps its earlier value.
        session.configure(appContext.currentActivity, configuration)
        // Nothing resets this to false, so a later failed setup3DS leaves an earlier successful
        // configuration in force.
        configured = true
        promise.resolve()
      } catch (e: Exception) {
        promise.reject("ConfigurationError", "Failed to configure 3DS session: " + e.localizedMessage, e)
      }
    }

    AsyncFunction("initiate3DS") { jwt: String, promise: Promise ->
      if (!configured) {
        promise.reject("SessionNotConfigured", "setup3DS must be called before initiate3DS.", null)
        return@AsyncFunction
      }
      if (jwt.isEmpty()) {
        promise.reject("MissingJWT", "Server JWT must not be empty.", null)
        return@AsyncFunction
      }

      // The promise is handed to InitServiceCallback, so settling it is left to that callback and
      // not to this function.
      session.init(jwt, InitServiceCallback(promise))
    }

    AsyncFunction("startChallengeAndValidate") { transactionId: String, payload: String, promise: Promise ->
      if (!configured) {
        promise.reject("SessionNotConfigured", "3DS session has not been configured.", null)
        return@AsyncFunction
      }
      // Both values must be non-empty; if either is empty the function rejects before the session
      // is touched.
      if (transactionId.isEmpty() || payload.isEmpty()) {
        promise.reject("MissingChallengeData", "Transaction ID and payload are required.", null)
        return@AsyncFunction
      }

      // The challenge runs against whichever activity is current at call time, and
      // ValidateReceiverCallback is given the promise to settle.
      session.cca_continue(transactionId, payload, appContext.currentActivity, ValidateReceiverCallback(promise))
    }

    // No input checks are made here; the result of encryptDataWithPublicKey is passed straight
    // through.
    AsyncFunction("encryptData") { data: String, key: String, promise: Promise ->
      promise.resolve(encryptDataWithPublicKey(data, key))
    }

    AsyncFunction("canMakeGooglePayPayments") { environment: Int?, promise: Promise ->
      // Prefer the current Activity if available; fall back to the React context
      val ctx: Context? = appContext.currentActivity ?: appContext.reactContext
      // This rejects only when neither an activity nor a React context is available.
      if (ctx == null) {
        promise.reject("NoContext", "Unable to get Android context.", null)
        return@AsyncFunction
      }
      googlePayHandler.canMakePayments(ctx, environment, promise)
    }

    AsyncFunction("showGooglePay") { params: Map<String, @JvmSuppressWildcards Any?>, promise: Promise ->
      val activity = appContext.currentActivity
      // Unlike canMakeGooglePayPayments, this requires an Activity and has no fallback to the
      // React context.
      if (activity == null) {
        promise.reject("NoActivity", "No current activity available.", null)
        return@AsyncFunction
      }
      googlePayHandler.requestPayment(activity, params, promise)
    }

    // Each prop below forwards its value unchanged to the matching setter on the view.
    View(GooglePayButtonView::class) {
      UseCSSProps()
      Events("onButtonPress")

      Prop("buttonTheme") { view: GooglePayButtonView, theme: String ->
        view.setButtonTheme(theme)
      }

      Prop("buttonType") { view: GooglePayButtonView, type: String ->
        view.setButtonType(type)
      }

      Prop("cornerRadius") { view: GooglePayButtonView, radius: Int ->
        view.setCornerRadius(radius)
      }

      Prop("allowedCardNetworks") { view: GooglePayButtonView, networks: List<String> ->
        view.setAllowedCardNetworks(networks)
      }
    }
  }

  /**
   * Turns the JavaScript arguments into Cardinal parameters. Sections of uiConfig that are missing
   * or are not maps are skipped, so their parts of UiCustomization keep the SDK defaults.
   */
  private fun create3DSConfiguration(
    environment: String,
    timeoutMs: Int,
    challengeTimeoutMs: Int,
    uiType: String,
    uiConfig: Map<String, Any?>
  ): CardinalConfigurationParameters {
    val configuration = CardinalConfigurationParameters()

    // Any value other than "production" maps to STAGING. The caller's validation is what limits
    // the input to the two accepted names.
    configuration.environment =
      if (environment.lowercase(Locale.ROOT) == "production") CardinalEnvironment.PRODUCTION else CardinalEnvironment.STAGING
    configuration.requestTimeout = timeoutMs
    configuration.challengeTimeout = challengeTimeoutMs

    // "native", in any case, selects NATIVE; every other string selects BOTH.
    configuration.uiType =
      if (uiType.lowercase(Locale.ROOT) == "native") CardinalUiType.NATIVE else CardinalUiType.BOTH

    val customization = UiCustomization()
    val buttonsConfig = uiConfig["buttons"] as? Map<*, *>
    if (buttonsConfig != null) {
      for ((key, value) in buttonsConfig) {
        // Entries whose key is not a String or whose value is not a map are skipped.
        val typeKey = key as? String ?: continue
        val config = value as? Map<*, *> ?: continue
        val buttonCustomization = ButtonCustomization()
        (config["backgroundColor"] as? String)?.let(buttonCustomization::setBackgroundColor)
        buttonCustomization.setTextColor((config["textColor"] as? String) ?: "#000000")
        buttonCustomization.setTextFontName((config["textFontName"] as? String) ?: "Helvetica")
        // Numeric fields are read only if they arrive as Double and are truncated: 16.7 becomes
        // 16. A value of any other type uses the default of 14.
        buttonCustomization.setTextFontSize(((config["textFontSize"] as? Double)?.toInt()) ?: 14)
        buttonCustomization.setCornerRadius(((config["cornerRadius"] as? Double)?.toInt()) ?: 4)

        // Only the keys "verify" and "resend", in any case, are applied; a customization built for
        // any other key is discarded.
        when (typeKey.lowercase(Locale.ROOT)) {
          "verify" -> customization.setButtonCustomization(buttonCustomization, ButtonType.VERIFY)
          "resend" -> customization.setButtonCustomization(buttonCustomization, ButtonType.RESEND)
        }
      }
    }

    (uiConfig["toolbar"] as? Map<*, *>)?.let { toolbarConfig ->
      val toolbarCustomization = ToolbarCustomization()
      // Each toolbar field that is missing gets a fixed default, for example the header text
      // "Header" and the button text "Back".
      toolbarCustomization.setBackgroundColor((toolbarConfig["backgroundColor"] as? String) ?: "#FFFFFF")
      toolbarCustomization.setHeaderText((toolbarConfig["headerText"] as? String) ?: "Header")
      toolbarCustomization.setButtonText((toolbarConfig["buttonText"] as? String) ?: "Back")
      customization.setToolbarCustomization(toolbarCustomization)
    }

    (uiConfig["textBox"] as? Map<*, *>)?.let { textBoxConfig ->
      val textBoxCustomization = TextBoxCustomization()
      textBoxCustomization.setBorderColor((textBoxConfig["borderColor"] as? String) ?: "#000000")
      textBoxCustomization.setCornerRadius(((textBoxConfig["cornerRadius"] as? Double)?.toInt()) ?: 4)
      (textBoxConfig["borderWidth"] as? Double)?.let { textBoxCustomization.setBorderWidth(it.toInt()) }
      customization.setTextBoxCustomization(textBoxCustomization)
    }

    (uiConfig["label"] as? Map<*, *>)?.let { labelConfig ->
      val labelCustomization = LabelCustomization()
      // The JavaScript keys use "header…" names, but they fill the heading setters of
      // LabelCustomization.
      labelCustomization.setHeadingTextColor((labelConfig["headerTextColor"] as? String) ?: "#000000")
      labelCustomization.setHeadingTextFontName((labelConfig["headerTextFontName"] as? String) ?: "Helvetica")
      labelCustomization.setHeadingTextFontSize(((labelConfig["headerTextFontSize"] as? Double)?.toInt()) ?: 14)
      labelCustomization.setTextColor((labelConfig["textColor"] as? String) ?: "#000000")
      labelCustomization.setTextFontName((labelConfig["textFontName"] as? String) ?: "Helvetica")
      labelCustomization.setTextFontSize(((labelConfig["textFontSize"] as? Double)?.toInt()) ?: 14)
      customization.setLabelCustomization(labelCustomization)
    }

    configuration.setUICustomization(customization)

    // All five render types are always enabled; none of them can be chosen from JavaScript.
    val renderTypes = JSONArray()
    renderTypes.put(CardinalRenderType.OTP)
    renderTypes.put(CardinalRenderType.SINGLE_SELECT)
    renderTypes.put(CardinalRenderType.MULTI_SELECT)
    renderTypes.put(CardinalRenderType.OOB)
    renderTypes.put(CardinalRenderType.HTML)
    configuration.setRenderType(renderTypes)

    return configuration
  }
}
