/*
 * Starts MainActivity under Robolectric through MainApplication and checks what it shows and what
 * its module registry holds. It also checks how back behaves above and at Android R.
 */
package com.lanbenex.bank

import android.os.Build
import android.widget.TextView
import expo.modules.ReactActivityDelegateWrapper
import expo.modules.splashscreen.SplashScreenManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
  /**
   * Runs the activity through create, start and resume, so MainApplication and the React delegate
   * are in place.
   */
  private fun start() = Robolectric.buildActivity(MainActivity::class.java).setup().get()

  @Test
  fun startsThroughTheApplicationAndShowsTheMainComponent() {
    // The splash must be hidden for this activity, and a view tagged "main" must show the text
    // "main".
    val activity = start()
    assertTrue(activity.application is MainApplication)
    assertTrue(activity in SplashScreenManager.hidden)
    assertEquals("main", activity.window.decorView.findViewWithTag<TextView>("main").text)
    val appContext = (activity.reactActivityDelegate as ReactActivityDelegateWrapper).appContext
    assertTrue("ExpoAuthentication" in appContext.registry.names)
  }

  @Test
  fun backFinishesTheActivityOnNewerVersions() {
    val activity = start()
    // On the default SDK level, back finishes the activity.
    activity.onBackPressed()
    assertTrue(activity.isFinishing)
  }

  @Test
  fun backSendsTheTaskToTheBackOnRAndBelow() {
    val activity = start()
    // SDK_INT is set to R for one call only. finally puts 35 back even if the call throws, because
    // the static field is shared by every later test in the same JVM.
    ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", Build.VERSION_CODES.R)
    try {
      activity.onBackPressed()
    } finally {
      ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", 35)
    }
    // At R, back leaves the activity running instead of finishing it.
    assertFalse(activity.isFinishing)
  }
}
