/*
 * Creates a session on the remote API for one merchant and turns every outcome into a `Result`.
 * The merchant id is checked first, then the request URL is built from `env` and `merchantId`, and
 * the payload is sent with the token as a Bearer header. A response counts as a success only when
 * the HTTP status is successful and the body's `valid` flag is true. Every other outcome becomes
 * `Result.Error`, with the HTTP status as its code, or 0 when no response was received. Each
 * outcome is also logged under its own event id.
 */
package io.torbetia.scribeupsdk.data.repository

import com.google.gson.GsonBuilder
import io.torbetia.scribeupsdk.data.api.Result
import io.torbetia.scribeupsdk.data.api.TorbeTiaApi
import io.torbetia.scribeupsdk.data.models.CreateSessionPayload
import io.torbetia.scribeupsdk.data.models.ErrorResponse
import io.torbetia.scribeupsdk.data.models.SessionResponse
import io.torbetia.scribeupsdk.data.models.standardizeError
import io.torbetia.scribeupsdk.util.TorbeTiaLog
import kotlin.coroutines.cancellation.CancellationException

internal class SessionRepository(
  private val torbeTiaApi: TorbeTiaApi
) {
  
  /**
   * Runs top to bottom with no early return after validation. Each branch below both logs and
   * yields the `Result`, so the try expression's value is the method's return value.
   */
  suspend fun createSession(
    cookies: List<Map<String, Any>>?,
    merchantId: String,
    jobId: String?,
    attempt: Int,
    context: Map<String, String>?,
    token: String,
    env: String
  ): Result<SessionResponse> {
    
    // Validate merchantId before making the API call
    if (merchantId.isBlank()) {
      val errorPayload = mapOf<String, Any?>(
        "evt_id" to "SUA_140",
        "error" to "merchant_id is blank or missing"
      )
      TorbeTiaLog.log("Missing or invalid merchant_id in session creation", TorbeTiaLog.Level.ERROR, errorPayload)
      // Code 0 here means no request was sent.
      return Result.Error(0, "merchant_id is required")
    }
    
    val logStartPayload = mapOf<String, Any?>(
      "evt_id" to "SUA_150",
      "merchant_id" to merchantId
    )
    TorbeTiaLog.log("Creating session", TorbeTiaLog.Level.INFO, logStartPayload)
    
    val url = "https://${env}.api.torbetia.co/api/v1/iris/sessions/${merchantId}"
    
    return try {
      // The payload is built inside the try, so an IllegalArgumentException thrown here or by the
      // call ends in the serialization branch with code 0.
      val payload = CreateSessionPayload(cookies, jobId, merchantId, attempt, context, token)
      val response = torbeTiaApi.createSession("Bearer $token", url, payload)
      
      if (response.isSuccessful) {
        // `== true` sends a null body, or a `valid` that is false or null, to the invalid branch
        // even when the status is 2xx.
        if (response.body()?.valid == true) {
          TorbeTiaLog.log(
            "Successfully created session",
            TorbeTiaLog.Level.INFO,
            mapOf<String, Any?>(
              "evt_id" to "SUA_190",
              "merchant_id" to merchantId
            )
          )
          Result.Success(response.body(), response.code())
        } else {
          TorbeTiaLog.log(
            "Failed to decode session creation response",
            TorbeTiaLog.Level.ERROR,
            mapOf<String, Any?>(
              "evt_id" to "SUA_200",
              "error" to "Session response is invalid"
            )
          )
          // Only this branch attaches a standardized error, built from code 2003, event SUA_201
          // and the job id, which may be null.
          Result.Error(
            response.code(),
            "Session response is invalid",
            standardizeError(2003, "Session response is invalid", "SUA_201", jobId)
          )
        }
      } else {
        // Try to parse error response
        if (response.code() == 404) {
          // A 404 is reported as "no data" without reading the error body.
          TorbeTiaLog.log(
            "No data returned from session creation",
            TorbeTiaLog.Level.ERROR,
            mapOf<String, Any?>(
              "evt_id" to "SUA_180",
              "error" to "No data returned from server"
            )
          )
          Result.Error(response.code(), "No data returned from server")
        } else if (response.errorBody() != null) {
          try {
            val gson = GsonBuilder().create()
            // Gson returns null for empty input, and the elvis on the next line covers that.
            // Malformed JSON throws into the inner catch.
            val errorResponse = gson.fromJson(response.errorBody()?.string(), ErrorResponse::class.java)
            // If detail is missing, the log and the result get "HTTP <code>", for example "HTTP 500".
            val errorDetail = errorResponse?.detail ?: "HTTP ${response.code()}"
            TorbeTiaLog.log(
              "Failed to decode session creation response",
              TorbeTiaLog.Level.ERROR,
              mapOf<String, Any?>(
                "evt_id" to "SUA_200",
                "error" to errorDetail
              )
            )
            Result.Error(response.code(), errorDetail)
          } catch (e: Exception) {
            TorbeTiaLog.log(
              "Failed to decode session creation response",
              TorbeTiaLog.Level.ERROR,
              mapOf<String, Any?>(
                "evt_id" to "SUA_200",
                "error" to (e.message ?: "JSON parse error")
              )
            )
            // The parse message goes only to the log. The result carries fixed text.
            Result.Error(response.code(), "Failed to parse error response")
          }
        } else {
          // Reached for a non-404 failure that has no error body.
          TorbeTiaLog.log(
            "No data returned from session creation",
            TorbeTiaLog.Level.ERROR,
            mapOf<String, Any?>(
              "evt_id" to "SUA_180",
              "error" to "No data returned from server"
            )
          )
          Result.Error(response.code(), "No data returned from server")
        }
      }
    } catch (e: IllegalArgumentException) {
      // This catch must stay above the general Exception catch, or serialization failures would be
      // logged as network errors.
      TorbeTiaLog.log(
        "Failed to serialize session creation request",
        TorbeTiaLog.Level.ERROR,
        mapOf<String, Any?>(
          "evt_id" to "SUA_160",
          "error" to (e.message ?: "JSON serialization error")
        )
      )
      Result.Error(0, "Failed to serialize request")
    } catch (e: CancellationException) {
      // A cancelled caller is no network error: the cancellation goes on to it.
      throw e
    } catch (e: Exception) {
      // Any other failure, such as an I/O error during the call, ends here with code 0. The
      // message in the result may be null.
      TorbeTiaLog.log(
        "Network error while creating session",
        TorbeTiaLog.Level.ERROR,
        mapOf<String, Any?>(
          "evt_id" to "SUA_170",
          "error" to (e.message ?: "Unknown network error")
        )
      )
      Result.Error(0, e.message)
    }
  }
}
