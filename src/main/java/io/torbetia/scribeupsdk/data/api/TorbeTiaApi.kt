/*
 * Retrofit interface with one suspend call; the target URL comes with each call through @Url, and
 * the raw Response leaves status and error body to the caller.
 */
package io.torbetia.scribeupsdk.data.api

import io.torbetia.scribeupsdk.data.models.CreateSessionPayload
import io.torbetia.scribeupsdk.data.models.SessionResponse

import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.Header
import retrofit2.http.POST
import retrofit2.http.Url

/** The SDK's server API (Retrofit). */
interface TorbeTiaApi {
    @POST
    suspend fun createSession(
        @Header("Authorization") authorization: String,
        @Url url: String,
        @Body payload: CreateSessionPayload
    ): Response<SessionResponse>
}
