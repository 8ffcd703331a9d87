/*
 * Calls the ExpoIovation module's getBlackbox through the app's module registry, as JS does. With
 * the app started, it must return a non-empty string that stays the same between calls and changes
 * with the device model. With no React context, it must fail with a coded error.
 */
package com.dravinix.expo.iovation

import com.lanbenex.bank.MainActivity
import expo.modules.ExpoModulesPackageList
import expo.modules.ReactActivityDelegateWrapper
import expo.modules.kotlin.AppContext
import expo.modules.kotlin.exception.CodedException
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowBuild

@RunWith(RobolectricTestRunner::class)
class ExpoIovationModuleTest {
  @Test
  fun getBlackboxFollowsTheDeviceDataOnceTheApplicationStartedFraudForce() {
    // No test code initializes FraudForce: MainApplication's package list does.
    val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    // The module registry is reached through the activity's wrapped React delegate, so the call
    // goes through the same AppContext the started app uses.
    val appContext = (activity.reactActivityDelegate as ReactActivityDelegateWrapper).appContext
    val blackbox = appContext.call("ExpoIovation", "getBlackbox") as String
    assertTrue(blackbox.isNotEmpty())
    assertEquals(blackbox, appContext.call("ExpoIovation", "getBlackbox"))
    // Only the Robolectric device model changes here, so a different blackbox shows that the value
    // follows device data.
    ShadowBuild.setModel("Another model")
    assertNotEquals(blackbox, appContext.call("ExpoIovation", "getBlackbox"))
  }

  @Test
  fun getBlackboxThrowsReactContextLostWithoutAReactContext() {
    // Both context arguments are null, so the module has no React context to run against, and the
    // call must throw with the ERR_REACT_CONTEXT_LOST code.
    val appContext = AppContext(null, null, ExpoModulesPackageList.getModulesList())
    val error = assertThrows(CodedException::class.java) { appContext.call("ExpoIovation", "getBlackbox") }
    assertEquals("ERR_REACT_CONTEXT_LOST", error.code)
  }
}
