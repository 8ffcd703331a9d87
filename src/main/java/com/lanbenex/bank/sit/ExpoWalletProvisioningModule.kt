/*
 * Exposes a native Android view and several functions to JavaScript through Expo's module API.
 * Setting the view's cardData prop launches WalletActivity, passing the card parameters as an
 * intent extra. Each function builds a new ExpoWalletProvisioningViewModel from the React context
 * and returns its result, or null when no context exists.
 */
package com.lanbenex.bank.sit

import android.content.Intent
import androidx.activity.ComponentActivity
import expo.modules.kotlin.functions.Coroutine
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition
import expo.modules.kotlin.views.decorators.UseCSSProps

class ExpoWalletProvisioningModule : Module() {

    override fun definition() = ModuleDefinition {

        Name("ExpoWalletProvisioningView")

        View(ExpoWalletProvisioningView::class) {
            UseCSSProps()

            // Declares the event names the view may emit to JavaScript.
            Events("onWalletAndHardwareIdFound", "onProvisioningSuccess", "onProvisioningFailure")

            // Setting the card data opens the wallet provisioning screen
            Prop("cardData") { _: ExpoWalletProvisioningView, cardParams: CardParams ->

                val activity = appContext.activityProvider?.currentActivity as ComponentActivity
                val intent = Intent(activity, WalletActivity::class.java)

                // This putExtra overload requires CardParams to be Parcelable or Serializable.
                intent.putExtra("cardData", cardParams)
                activity.startActivity(intent)
            }
        }

        // Runs as a coroutine; the let block is skipped when reactContext is null, so the promise
        // resolves to null.
        AsyncFunction("fetchIds") Coroutine { msg: String ->
            appContext.reactContext?.let {
                ExpoWalletProvisioningViewModel(it).fetchIds()
            }
        }

        AsyncFunction("isWalletAvailable") Coroutine { msg: String ->
            appContext.reactContext?.let {
                ExpoWalletProvisioningViewModel(it).isWalletAvailable()
            }
        }

        // last4 is passed unchanged to the view model's check.
        AsyncFunction("isCardAlreadyProvisioned") Coroutine { last4: String ->
            appContext.reactContext?.let {
                ExpoWalletProvisioningViewModel(it).isCardAlreadyProvisioned(last4)
            }
        }

        // Basic checks
        Function("isSamsung") {
            // Unlike the AsyncFunction entries above, this runs synchronously.
            appContext.reactContext?.let {
                ExpoWalletProvisioningViewModel(it).isSamsung()
            }
        }

    }
}
