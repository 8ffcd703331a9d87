/*
 * Starts the application and then passes its creation to the Expo modules' lifecycle dispatcher.
 */
package com.lanbenex.bank

import android.app.Application
import expo.modules.ApplicationLifecycleDispatcher

class MainApplication : Application() {
  override fun onCreate() {
    super.onCreate()
    // Runs the lifecycle listeners of the packages in ExpoModulesPackageList.
    ApplicationLifecycleDispatcher.onApplicationCreate(this)
  }
}
