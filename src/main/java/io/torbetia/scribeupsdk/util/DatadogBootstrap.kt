/*
 * Starts the Datadog SDK from a client token, environment and site, turns on its logs feature on
 * the core this returns, and stores a logger on that core in TorbeTiaLog. Entries reach Datadog
 * only after initialize has run.
 */
package io.torbetia.scribeupsdk.util

import android.content.Context

import com.datadog.android.Datadog
import com.datadog.android.DatadogSite
import com.datadog.android.core.configuration.Configuration
import com.datadog.android.log.Logger
import com.datadog.android.log.Logs
import com.datadog.android.log.LogsConfiguration
import com.datadog.android.privacy.TrackingConsent

/** The Datadog site the SDK's logs go to. */
enum class DDSite(val site: DatadogSite) {
    US5(DatadogSite.US5)
}

/** The Datadog client token, site and environment of the SDK's logs. */
data class TorbeTiaDDConfig(
    val token: String,
    val site: DDSite,
    val env: String
)

/** Starts the Datadog SDK with its logs feature and hands TorbeTiaLog a logger on it. */
object DatadogBootstrap {
    fun initialize(context: Context, config: TorbeTiaDDConfig) {
        val configuration = Configuration.Builder(config.token, config.env)
            .useSite(config.site.site)
            .build()
        // Consent is granted at start, so entries are sent without any later consent call. A null
        // core ends startup with IllegalStateException, and TorbeTiaLog then keeps writing to
        // logcat only.
        val sdkCore = Datadog.initialize(context, configuration, TrackingConsent.GRANTED)
            ?: throw IllegalStateException("Datadog could not be initialized")
        // Logs are enabled on the same core before the logger is built, so the logger has a logs
        // feature to write to.
        Logs.enable(LogsConfiguration.Builder().build(), sdkCore)
        TorbeTiaLog.logger = Logger.Builder(sdkCore)
            .setName("TorbeTiaSDK")
            .build()
    }
}
