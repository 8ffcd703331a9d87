/*
 * Hosts a Google Pay button that fills this view and reports taps through the onButtonPress event.
 * Theme, type, corner radius and card networks are kept in fields. Each setter ignores an
 * unchanged value and otherwise schedules a rebuild, since setupButton is the only place these
 * options reach a button. Rebuilds are merged into one posted task, so several props set in the
 * same pass produce one new button. The card networks are turned into the allowed-payment-methods
 * JSON passed to the button.
 */
package expo.modules.tabapay

import android.content.Context
import android.widget.FrameLayout
import com.google.android.gms.wallet.button.ButtonConstants
import com.google.android.gms.wallet.button.ButtonOptions
import com.google.android.gms.wallet.button.PayButton
import expo.modules.kotlin.AppContext
import expo.modules.kotlin.viewevent.MapEventDispatcher
import expo.modules.kotlin.views.ExpoView
import org.json.JSONArray
import org.json.JSONObject

class GooglePayButtonView(context: Context, appContext: AppContext) : ExpoView(context, appContext) {

    val onButtonPress by MapEventDispatcher()

    private var payButton: PayButton? = null
    /**
     * True while a rebuild task is posted but has not yet run; it stops a second task from being
     * posted.
     */
    private var needsRebuild = false

    private var currentTheme: Int = ButtonConstants.ButtonTheme.DARK
    private var currentType: Int = ButtonConstants.ButtonType.PAY
    private var currentCornerRadius: Int = 4
    private var currentAllowedCardNetworks: List<String> = listOf("AMEX", "DISCOVER", "JCB", "MASTERCARD", "VISA")

    init {
        // Builds a button at once from the default fields, so a button shows before any prop
        // arrives.
        setupButton()
    }

    private fun scheduleRebuild() {
        if (!needsRebuild) {
            needsRebuild = true
            // Example: if setButtonTheme and setCornerRadius both run before the queue drains, the
            // first call posts the task and the second finds the flag already set. The single task
            // then builds one button with both new values.
            post {
                if (needsRebuild) {
                    needsRebuild = false
                    setupButton()
                }
            }
        }
    }

    private fun setupButton() {
        // Drops the previous button, so each rebuild leaves exactly one PayButton as a child.
        removeAllViews()

        val button = PayButton(context)
        val buttonOptions = ButtonOptions.newBuilder()
            .setButtonTheme(currentTheme)
            .setButtonType(currentType)
            .setCornerRadius(currentCornerRadius)
            .setAllowedPaymentMethods(getAllowedPaymentMethodsJson())
            .build()

        button.initialize(buttonOptions)
        // Sends an empty payload. Each new button gets its own listener, because old buttons are
        // discarded.
        button.setOnClickListener { onButtonPress(emptyMap()) }
        button.layoutParams = FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT,
            FrameLayout.LayoutParams.MATCH_PARENT,
        )
        addView(button)
        payButton = button
    }

    fun setButtonTheme(theme: String) {
        // Any string other than "light", in any letter case, selects DARK.
        val newValue = if (theme.lowercase() == "light") ButtonConstants.ButtonTheme.LIGHT else ButtonConstants.ButtonTheme.DARK
        if (newValue == currentTheme) return
        currentTheme = newValue
        scheduleRebuild()
    }

    fun setButtonType(type: String) {
        // Unknown names fall back to PAY, so an unknown value while PAY is current triggers no
        // rebuild.
        val newValue = when (type.lowercase()) {
            "book" -> ButtonConstants.ButtonType.BOOK
            "buy" -> ButtonConstants.ButtonType.BUY
            "checkout" -> ButtonConstants.ButtonType.CHECKOUT
            "donate" -> ButtonConstants.ButtonType.DONATE
            "order" -> ButtonConstants.ButtonType.ORDER
            "pay" -> ButtonConstants.ButtonType.PAY
            "subscribe" -> ButtonConstants.ButtonType.SUBSCRIBE
            "plain" -> ButtonConstants.ButtonType.PLAIN
            else -> ButtonConstants.ButtonType.PAY
        }
        if (newValue == currentType) return
        currentType = newValue
        scheduleRebuild()
    }

    fun setCornerRadius(radius: Int) {
        if (radius == currentCornerRadius) return
        currentCornerRadius = radius
        scheduleRebuild()
    }

    fun setAllowedCardNetworks(networks: List<String>) {
        // List equality compares elements in order, so the same networks in a different order
        // still cause a rebuild.
        if (networks == currentAllowedCardNetworks) return
        currentAllowedCardNetworks = networks
        scheduleRebuild()
    }

    private fun getAllowedPaymentMethodsJson(): String {
        // Network strings are added as given, and an empty list gives an empty array. With the
        // defaults, the result is one CARD method with CRYPTOGRAM_3DS auth and the five networks.
        val cardNetworks = JSONArray().apply { currentAllowedCardNetworks.forEach { put(it) } }
        val parameters = JSONObject()
            .put("allowedAuthMethods", JSONArray().put("CRYPTOGRAM_3DS"))
            .put("allowedCardNetworks", cardNetworks)
        val cardPaymentMethod = JSONObject()
            .put("type", "CARD")
            .put("parameters", parameters)
        return JSONArray().put(cardPaymentMethod).toString()
    }
}
