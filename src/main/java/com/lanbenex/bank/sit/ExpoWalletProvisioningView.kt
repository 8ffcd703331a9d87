/*
 * Hosts a provisioning view that, on construction, hands its success and failure event dispatchers
 * to CallbackHelper, so results reported later through CallbackHelper's callbacks are sent as
 * events on this view.
 */
package com.lanbenex.bank.sit

import android.content.Context
import expo.modules.kotlin.AppContext
import expo.modules.kotlin.viewevent.MapEventDispatcher
import expo.modules.kotlin.views.ExpoView

class ExpoWalletProvisioningView(context: Context, appContext: AppContext): ExpoView(context, appContext) {
    
    private val onWalletAndHardwareIdFound by MapEventDispatcher()
    private val onProvisioningSuccess by MapEventDispatcher()
    private val onProvisioningFailure by MapEventDispatcher()
    private val expoWalletProvisioningViewModel = ExpoWalletProvisioningViewModel(context)

    init {
        com.lanbenex.bank.sit.CallbackHelper.registerSuccessCallback(onProvisioningSuccess)
        com.lanbenex.bank.sit.CallbackHelper.registerFailureCallback(onProvisioningFailure)
    }
}
