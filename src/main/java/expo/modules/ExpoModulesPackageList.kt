package expo.modules

import expo.modules.authentication.ExpoAuthenticationModule
import expo.modules.core.interfaces.Package
import expo.modules.kotlin.modules.Module
import expo.modules.mitek.ExpoMitekModule

/** The app's Expo packages and modules, as autolinking lists them for the host. */
object ExpoModulesPackageList {
  @JvmStatic
  fun getPackageList(): List<Package> = listOf()

  @JvmStatic
  fun getModulesList(): List<Class<out Module>> = listOf(
    ExpoAuthenticationModule::class.java,
    ExpoMitekModule::class.java,
  )
}
