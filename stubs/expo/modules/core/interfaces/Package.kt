// Stand-in for expo-modules-core (the Expo host, whose JS runtime cannot load on the JVM).
package expo.modules.core.interfaces

import android.app.Application
import android.content.Context

interface ApplicationLifecycleListener {
  fun onCreate(application: Application) {}
}

/** A package of the app's list: what it adds to the application's life. */
interface Package {
  fun createApplicationLifecycleListeners(context: Context): List<ApplicationLifecycleListener> = emptyList()
}
