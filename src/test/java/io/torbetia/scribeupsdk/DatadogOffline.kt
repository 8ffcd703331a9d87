/*
 * Helper that SubscriptionManagerTest calls before every test.
 */
package io.torbetia.scribeupsdk

import android.net.ConnectivityManager
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * Keeps the Datadog SDK that SubscriptionManager starts off the network: no active network (so it
 * uploads nothing) and its clock sync with outside time servers off.
 */
fun keepDatadogOffline() {
  val connectivity = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager::class.java)!!
  shadowOf(connectivity).setActiveNetworkInfo(null)
  // The field is static, hence the null receiver; if the class or field is missing, Class.forName
  // or getDeclaredField throws and the setup fails.
  Class.forName("com.datadog.android.core.internal.CoreFeature").getDeclaredField("disableKronosBackgroundSync")
    .apply { isAccessible = true }.setBoolean(null, true)
}
