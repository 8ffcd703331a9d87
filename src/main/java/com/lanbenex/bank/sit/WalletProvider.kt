/*
 * Wraps the Google Pay TapAndPay client so an app can read wallet identifiers, list the cards
 * already tokenized, and start adding a card to the wallet. The three lookups turn the client's
 * callback-based Tasks into suspend functions. Each one resumes with the task's value, or throws
 * the task's exception. The two launch methods return immediately and leave the result of the
 * wallet screen to the calling activity.
 */
package com.lanbenex.bank.sit

import android.app.Activity
import android.content.Context
import com.google.android.gms.tapandpay.TapAndPay
import com.google.android.gms.tapandpay.TapAndPayClient
import com.google.android.gms.tapandpay.issuer.PushTokenizeRequest
import com.google.android.gms.tapandpay.issuer.TokenInfo
import com.google.android.gms.tapandpay.issuer.UserAddress
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task
import java.util.concurrent.CancellationException
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlin.coroutines.suspendCoroutine

/**
 * The class and its two launch methods are open, so a subclass can replace the calls that start
 * the wallet UI; the three suspend lookups cannot be overridden.
 */
open class WalletProvider(context: Context) {
    private val walletClient: TapAndPayClient =
        TapAndPay.getClient(context)

    /**
     * Suspends until the stable hardware ID task completes, so it must be called from a coroutine;
     * the continuation is resumed exactly once in each branch.
     */
    suspend fun getHardwareId(): String {
        return suspendCoroutine { continuation ->
            walletClient.stableHardwareId.addOnCompleteListener(object : OnCompleteListener<String> {
                override fun onComplete(task: Task<String>) {
                    if (task.isSuccessful) {
                        continuation.resume(task.result!!)
                    } else if (task.exception != null) {
                        continuation.resumeWithException(task.exception!!)
                    } else {
                        // A task that neither succeeded nor carries an exception was cancelled; it
                        // is reported as java.util.concurrent.CancellationException rather than
                        // returning a value.
                        continuation.resumeWithException(CancellationException())
                    }
                }
            })
        }
    }

    /**
     * Same completion pattern as getHardwareId, applied to the active wallet ID task.
     */
    suspend fun getWalletId(): String {
        return suspendCoroutine { continuation ->
            walletClient.activeWalletId.addOnCompleteListener(object : OnCompleteListener<String> {
                override fun onComplete(task: Task<String>) {
                    if (task.isSuccessful) {
                        continuation.resume(task.result!!)
                    } else if (task.exception != null) {
                        continuation.resumeWithException(task.exception!!)
                    } else {
                        continuation.resumeWithException(CancellationException())
                    }
                }
            })
        }
    }

    /**
     * A successful task with a null list yields an empty list rather than an error; each TokenInfo
     * is converted through toCardToken, keeping the order of the list.
     */
    suspend fun getTokens(): List<CardToken> {
        return suspendCoroutine { continuation ->
            walletClient.listTokens().addOnCompleteListener(object : OnCompleteListener<List<TokenInfo>> {
                override fun onComplete(task: Task<List<TokenInfo>>) {
                    if (task.isSuccessful) {
                        val tokens = task.result?.map {
                            it.toCardToken()
                        } ?: emptyList()
                        continuation.resume(tokens)
                    } else if (task.exception != null) {
                        continuation.resumeWithException(task.exception!!)
                    } else {
                        continuation.resumeWithException(CancellationException())
                    }
                }
            })
        }
    }

    open fun pushTokenize(
        activity: Activity,
        requestId: Int,
        opaquePaymentCard: String,
        cardDisplayName: String,
        last4: String,
        addressLine1: String,
        addressLine2: String?,
        countryCode: String,
        city: String,
        state: String,
        addressName: String,
        postalCode: String,
    ) {
        // The opaque card string is encoded with Kotlin's default UTF-8 charset, and both network
        // and token service provider are set to 4, the same values tokenize passes.
        val request = PushTokenizeRequest.Builder()
            .setOpaquePaymentCard(opaquePaymentCard.toByteArray())
            .setNetwork(4)
            .setTokenServiceProvider(4)
            .setDisplayName(cardDisplayName)
            .setLastDigits(last4)
            .setUserAddress(UserAddress.Builder()
                .setAddress1(addressLine1)
                .apply {
                    addressLine2?.let { setAddress2(it) }
                }
                .setCountryCode(countryCode)
                .setLocality(city)
                .setAdministrativeArea(state)
                .setName(addressName)
                .setPostalCode(postalCode)
                .build())
            .build()

        // Returns nothing; the outcome arrives at the activity tagged with requestId, so the
        // caller needs a distinct ID to tell this flow apart.
        walletClient.pushTokenize(activity, request, requestId)
    }

    open fun tokenize(
        activity: Activity,
        requestId: Int,
        tokenReferenceId: String,
        displayName: String,
    ) {
        // Starts tokenization for an existing token reference ID instead of sending card data,
        // passing 4 in both the provider and network positions.
        walletClient.tokenize(
            activity,
            tokenReferenceId,
            4,
            displayName,
            4,
            requestId
        )
    }
}

/**
 * Copies six fields one to one; only the last-four field names change casing.
 */
fun TokenInfo.toCardToken(): CardToken {
    return CardToken(
        network = network,
        tokenState = tokenState,
        dPanLastFour = dpanLastFour,
        fPanLastFour = fpanLastFour,
        issuerName = issuerName,
        issuerTokenId = issuerTokenId
    )
}
