// Stand-in for Iovation's FraudForce SDK (not served; its servers can't be had). It collects the
// device data it can read on the device itself, on initialize and on each refresh, and the blackbox
// is an encoding (Base64) of the data last collected: different devices or states give different
// blackboxes. It makes no network calls.
package com.iovation.mobile.android

import android.content.Context
import android.os.Build
import android.provider.Settings
import android.util.Base64
import java.util.Locale
import java.util.TimeZone

object FraudForceManager {
  private var configuration: FraudForceConfiguration? = null
  private var collected: String? = null

  @Synchronized
  fun initialize(configuration: FraudForceConfiguration, context: Context) {
    this.configuration = configuration
    collected = collect(context)
  }

  /** Collects the device data again. */
  @Synchronized
  fun refresh(context: Context) {
    checkNotNull(configuration) { "FraudForceManager.initialize was not called" }
    collected = collect(context)
  }

  /** The blackbox of the data last collected. */
  @Synchronized
  fun getBlackbox(@Suppress("UNUSED_PARAMETER") context: Context): String {
    val data = checkNotNull(collected) { "FraudForceManager.initialize was not called" }
    return Base64.encodeToString(data.toByteArray(Charsets.UTF_8), Base64.NO_WRAP)
  }

  private fun collect(context: Context): String {
    val metrics = context.resources.displayMetrics
    val version = runCatching { context.packageManager.getPackageInfo(context.packageName, 0).versionName }.getOrNull()
    return listOf(
      "app" to context.packageName,
      "appVersion" to version,
      "deviceId" to Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID),
      "manufacturer" to Build.MANUFACTURER,
      "model" to Build.MODEL,
      "os" to "Android ${Build.VERSION.RELEASE} (${Build.VERSION.SDK_INT})",
      "screen" to "${metrics.widthPixels}x${metrics.heightPixels}@${metrics.densityDpi}",
      "locale" to Locale.getDefault().toLanguageTag(),
      "timeZone" to TimeZone.getDefault().id,
    ).joinToString(";") { (name, value) -> "$name=$value" }
  }
}
