/*
 * Gives Expo a single application lifecycle listener, the one that initializes FraudForce when the
 * Android application is created.
 */
package com.dravinix.expo.iovation

import android.content.Context
import expo.modules.core.interfaces.ApplicationLifecycleListener
import expo.modules.core.interfaces.Package

class ExpoIovationPackage : Package {
  override fun createApplicationLifecycleListeners(context: Context): List<ApplicationLifecycleListener> {
    return listOf(ExpoIovationApplicationLifecycleListener())
  }
}
