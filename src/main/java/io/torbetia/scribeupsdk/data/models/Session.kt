/*
 * Gson models for creating a session and reading its answer, plus a helper that logs an error and
 * converts it. SerializedName gives the snake_case keys job_id and merchant_id; other fields use
 * their property names.
 */
package io.torbetia.scribeupsdk.data.models

import com.google.gson.annotations.SerializedName

import io.torbetia.scribeupsdk.util.TorbeTiaLog

/** The body of a session creation request. */
data class CreateSessionPayload(
    val cookies: List<Map<String, Any>>?,
    @SerializedName("job_id") val jobId: String?,
    @SerializedName("merchant_id") val merchantId: String,
    val attempt: Int,
    val context: Map<String, String>?,
    val token: String
)

/** The server's answer to a session creation request. */
data class SessionResponse(
    val valid: Boolean?
)

/** The body of a failed request. */
data class ErrorResponse(
    val detail: String?
)

/** Logs an error under its event id and job id, and gives it in the form the listener receives. */
fun standardizeError(code: Int, message: String, evtId: String, jobId: String?): SubscriptionManagerError {
    /**
     * The log payload holds the job id as given, null included, with the code as an Int.
     */
    TorbeTiaLog.log(
        message,
        TorbeTiaLog.Level.ERROR,
        mapOf("evt_id" to evtId, "job_id" to jobId, "code" to code)
    )
    return SubscriptionManagerError(code, message)
}
