/*
 * Sealed, so a when over it is exhaustive; Error is Result<Nothing> so it fits any Result<T>, and
 * Success may hold null data.
 */
package io.torbetia.scribeupsdk.data.api

import io.torbetia.scribeupsdk.data.models.SubscriptionManagerError

/** The outcome of an API call with its HTTP status (0 when no response came). */
sealed class Result<out T> {
    data class Success<T>(val data: T?, val code: Int) : Result<T>()

    data class Error(
        val code: Int,
        val message: String?,
        val error: SubscriptionManagerError? = null
    ) : Result<Nothing>()
}
