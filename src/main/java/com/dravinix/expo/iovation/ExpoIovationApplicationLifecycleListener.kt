/*
 * Initializes the FraudForce SDK with network calls disabled when the Android application is
 * created, passing the application context, so the SDK is set up before the ExpoIovation module's
 * getBlackbox refreshes and reads data.
 */
package com.dravinix.expo.iovation

import android.app.Application
import android.util.Log
import com.iovation.mobile.android.FraudForceConfiguration
import com.iovation.mobile.android.FraudForceManager
import expo.modules.core.interfaces.ApplicationLifecycleListener

class ExpoIovationApplicationLifecycleListener : ApplicationLifecycleListener {
  override fun onCreate(application: Application) {
    Log.d("@varo/expo-iovation", "Starting FraudForce")

    val config = FraudForceConfiguration.Builder()
      .enableNetworkCalls(false)
      .build()

    FraudForceManager.initialize(config, application.applicationContext)
  }
}
