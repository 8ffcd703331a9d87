package com.dravinix.expo.iovation

import com.iovation.mobile.android.FraudForceManager
import expo.modules.kotlin.exception.Exceptions
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition

/**
 * Calls throw ReactContextLost when the React context is no longer available.
 */
class ExpoIovationModule : Module() {
  // Converts the Expo ReactContext object to a ApplicationContext object.
  private val context
    get() =
      (appContext.reactContext ?: throw Exceptions.ReactContextLost())
        .applicationContext  // Ensure we return ApplicationContext

  // Each module class must implement the definition function. The definition consists of components
  // that describes the module's functionality and behavior.
  override fun definition() = ModuleDefinition {
    // Sets the name of the module that JavaScript code will use to refer to the module.
    Name("ExpoIovation")

    // Refreshes the collected device data and returns the current blackbox.
    Function("getBlackbox") {
      // Refresh first so the returned blackbox reflects current device data, not what was
      // collected at startup.
      FraudForceManager.refresh(context)
      FraudForceManager.getBlackbox(context)
    }
  }
}
