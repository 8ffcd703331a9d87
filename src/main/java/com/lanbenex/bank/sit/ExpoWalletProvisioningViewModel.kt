/*
 * Wraps a WalletProvider to answer wallet questions and to start card provisioning. pushTokenize
 * refetches the token list, then either tokenizes an existing token or pushes the full card data.
 * isCardAlreadyProvisioned reuses that list when it is non-empty, so the tokens field is state
 * shared between the two.
 */
package com.lanbenex.bank.sit

import android.app.Activity
import android.content.Context
import android.os.Build
import androidx.lifecycle.ViewModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import java.util.Locale

class ExpoWalletProvisioningViewModel(context: Context): ViewModel() {

    private val walletProvider = WalletProvider(context)
    private var tokens = listOf<CardToken>()

    /**
     * Calls the provider once for each id, one after the other, and returns both ids under the
     * keys walletId and hardwareId.
     */
    suspend fun fetchIds() : Map<String, String> {
        val walletId = walletProvider.getWalletId()
        val hardwareId = walletProvider.getHardwareId()
        
        return mapOf("walletId" to walletId, "hardwareId" to hardwareId)
    }

    fun pushTokenize(prop: CardParams, activity: Activity) {
        // Runs on the main dispatcher, so the method returns at once and the activity calls happen
        // on the UI thread.
        CoroutineScope(Dispatchers.Main).launch {
            // The token list is refetched on every push, so the match below reflects the wallet's
            // current tokens. A list that cannot be read (no wallet on the device, say) is a failure.
            tokens = try { walletProvider.getTokens() } catch (e: Exception) {
                CallbackHelper.failureCallback?.invoke(mapOf("reason" to "Failure"))
                activity.finish()
                return@launch
            }
            // Matches on the last four digits only; if several tokens share them, the first one in
            // the list wins.
            val token = getCardToken(prop.last4)
            // Only a matched token in state 3 is reused through its issuerTokenId; no match, or
            // any other state, sends the full card data.
            if (token != null && token.tokenState == 3) {
                walletProvider.tokenize(activity, 1, token.issuerTokenId, prop.cardDisplayName)
            }
            else {
                walletProvider.pushTokenize(activity, 1, prop.opaquePaymentCard, prop.cardDisplayName, prop.last4, prop.addressLine1, prop.addressLine2, prop.countryCode, prop.city, prop.state, prop.addressName, prop.postalCode)
            }
        }
    }

    private fun getCardToken(last4: String): CardToken? {
        return tokens.firstOrNull { it.fPanLastFour == last4 }
    }

    private fun cardAlreadyProvisioned(last4: String): Boolean {
        var cardToken = getCardToken(last4)

        // For example, a matched token in state 5 counts as provisioned, while state 1 or 3 does
        // not.
        return cardToken != null && cardToken.tokenState != 1 && cardToken.tokenState != 3
    }

    suspend fun isWalletAvailable(): Boolean {
        val walletId = walletProvider.getWalletId()
        val hardwareId = walletProvider.getHardwareId()

        // Returns true only when both ids are non-empty strings.
        return walletId.isNotEmpty() && hardwareId.isNotEmpty()
    }

    suspend fun isCardAlreadyProvisioned(last4: String): Boolean {
        // Fetch the tokens if you don't have them already
        if (tokens.isEmpty()) {
            tokens = walletProvider.getTokens()
        }

        return cardAlreadyProvisioned(last4)
    }

    fun isSamsung(): Boolean {
        // Lowercasing makes the match case-insensitive, so "Samsung" also counts.
        return Build.MANUFACTURER.lowercase(Locale.getDefault()) == "samsung"
    }
}
