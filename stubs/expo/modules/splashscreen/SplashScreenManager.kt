// Stand-in for expo-splash-screen (part of the Expo host).
package expo.modules.splashscreen

import android.app.Activity

/** Keeps an activity's splash screen until the app's first screen replaces it. */
object SplashScreenManager {
  val showing = LinkedHashSet<Activity>()
  val hidden = LinkedHashSet<Activity>()

  fun registerOnActivity(activity: Activity) {
    // Only records the activity; the library also installs the splash.
    showing += activity
  }

  /** The first screen is shown: a splash registered before it is hidden. */
  fun hide(activity: Activity) {
    if (showing.remove(activity)) hidden += activity
  }
}
