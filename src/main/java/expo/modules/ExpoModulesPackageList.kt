package expo.modules

import com.dravinix.expo.nativemaps.VaroExpoNativeMapsModule
import expo.modules.authentication.ExpoAuthenticationModule
import expo.modules.core.interfaces.Package
import expo.modules.kotlin.modules.Module

/** The app's Expo packages and modules, as autolinking lists them for the host. */
object ExpoModulesPackageList {
  @JvmStatic
  fun getPackageList(): List<Package> = listOf()

  @JvmStatic
  fun getModulesList(): List<Class<out Module>> = listOf(
    ExpoAuthenticationModule::class.java,
    VaroExpoNativeMapsModule::class.java,
  )
}
