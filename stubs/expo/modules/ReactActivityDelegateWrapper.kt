// Stand-in for expo (the Expo host, whose JS runtime cannot load on the JVM).
package expo.modules

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import com.facebook.react.ReactActivity
import com.facebook.react.ReactActivityDelegate
import expo.modules.kotlin.ActivityProvider
import expo.modules.kotlin.AppContext

/**
 * Wraps the app's delegate: it brings up the Expo modules of the app's list for the activity
 * (the JS side's [appContext]) and routes activity results to them.
 */
class ReactActivityDelegateWrapper(
  private val activity: ReactActivity,
  private val isNewArchitectureEnabled: Boolean,
  private val delegate: ReactActivityDelegate,
) : ReactActivityDelegate(activity, delegate.mainComponentName) {
  lateinit var appContext: AppContext
    private set

  /**
   * Only onCreate, onActivityResult and onBackPressed reach the wrapped delegate here; Expo's
   * wrapper also forwards onResume, onPause and onDestroy to it.
   */
  override fun onCreate(savedInstanceState: Bundle?) {
    appContext = AppContext(activity.application, object : ActivityProvider {
      override val currentActivity get() = activity
    }, ApplicationLifecycleDispatcher.modules())
    appContext.onActivityCreated(activity)
    delegate.onCreate(savedInstanceState)
  }

  override fun onActivityResult(activity: Activity, requestCode: Int, resultCode: Int, data: Intent?) {
    delegate.onActivityResult(activity, requestCode, resultCode, data)
    appContext.onActivityResult(activity, requestCode, resultCode, data)
  }

  override fun onBackPressed(): Boolean = delegate.onBackPressed()
}
