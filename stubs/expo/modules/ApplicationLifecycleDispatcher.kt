// Stand-in for expo (the Expo host, whose JS runtime cannot load on the JVM).
package expo.modules

import android.app.Application
import expo.modules.core.interfaces.Package
import expo.modules.kotlin.modules.Module

/** Runs the lifecycle listeners of the app's packages, as Expo does from the application. */
object ApplicationLifecycleDispatcher {
  fun onApplicationCreate(application: Application) {
    packages().flatMap { it.createApplicationLifecycleListeners(application) }.forEach { it.onCreate(application) }
  }

  // Expo's autolinking writes the app's list as expo.modules.ExpoModulesPackageList; the host finds it by name.
  private val packageList by lazy { Class.forName("expo.modules.ExpoModulesPackageList") }

  @Suppress("UNCHECKED_CAST")
  fun packages() = packageList.getMethod("getPackageList").invoke(null) as List<Package>

  @Suppress("UNCHECKED_CAST")
  fun modules() = packageList.getMethod("getModulesList").invoke(null) as List<Class<out Module>>
}
