// Stand-in for Iovation's FraudForce SDK (not served; its servers can't be had). The configuration
// FraudForceManager.initialize takes.
package com.iovation.mobile.android

class FraudForceConfiguration private constructor(val networkCallsEnabled: Boolean) {
  class Builder {
    private var networkCalls = true

    /** With network calls on the SDK may also ask its servers; this stand-in never does. */
    fun enableNetworkCalls(enabled: Boolean) = apply { networkCalls = enabled }

    fun build() = FraudForceConfiguration(networkCalls)
  }
}
