package expo.modules

import com.lanbenex.bank.sit.ExpoWalletProvisioningModule
import com.dravinix.expo.iovation.ExpoIovationModule
import com.dravinix.expo.iovation.ExpoIovationPackage
import expo.modules.authentication.ExpoAuthenticationModule
import expo.modules.core.interfaces.Package
import expo.modules.kotlin.modules.Module
import expo.modules.tabapay.ExpoTabapayModule
import expo.modules.mitek.ExpoMitekModule

/** The app's Expo packages and modules, as autolinking lists them for the host. */
object ExpoModulesPackageList {
  @JvmStatic
  fun getPackageList(): List<Package> = listOf(
    ExpoIovationPackage(),
  )

  @JvmStatic
  fun getModulesList(): List<Class<out Module>> = listOf(
    ExpoAuthenticationModule::class.java,
    ExpoWalletProvisioningModule::class.java,
    ExpoIovationModule::class.java,
    ExpoTabapayModule::class.java,
    ExpoMitekModule::class.java,
  )
}
