/*
 * Tests the subscription screen by presenting it in an activity or in place of a host fragment,
 * then playing the page's part through the WebView's JavaScript interface and checking what
 * reaches the listener. The listener records onEvent data and onExit pairs in lists that the tests
 * compare. freshSdkOffline runs before each test: SubscriptionManager holds a static instance and
 * TorbeTiaLog a static logger. Without that reset, the initialization tests would see state an
 * earlier test left behind.
 */
package io.torbetia.scribeupsdk

import android.content.ContextWrapper
import android.os.Looper
import android.view.View
import android.webkit.WebView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import com.datadog.android.Datadog
import io.torbetia.scribeupsdk.data.models.SubscriptionManagerError
import io.torbetia.scribeupsdk.ui.SubscriptionManagerFragment
import io.torbetia.scribeupsdk.util.TorbeTiaLog
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class SubscriptionManagerTest {
  private val url = "https://manage.example.test/subscriptions"
  private val events = mutableListOf<Map<String, Any?>>()
  private val exits = mutableListOf<Pair<SubscriptionManagerError?, Map<String, Any?>?>>()
  private val listener = object : SubscriptionManagerListener {
    override fun onEvent(data: Map<String, Any?>) { events += data }
    override fun onExit(error: SubscriptionManagerError?, data: Map<String, Any?>?) { exits += error to data }
  }

  @Before
  fun freshSdkOffline() {
    // A fresh SDK each test, offline. Datadog, once started, serves the later tests as it would the app.
    keepDatadogOffline()
    // mInstance is static, hence the null receiver; clearing it lets initialize run as if for the
    // first time.
    SubscriptionManager::class.java.getDeclaredField("mInstance").apply { isAccessible = true }.set(null, null)
    TorbeTiaLog.logger = null
  }

  private fun idle() = shadowOf(Looper.getMainLooper()).idle()

  private fun activity() = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()

  private fun shown(manager: FragmentManager) =
    manager.fragments.filterIsInstance<SubscriptionManagerFragment>().single()

  private fun post(fragment: Fragment, message: String) {
    // The page reaches the app through an object registered as Android on the WebView, which the
    // shadow returns.
    val bridge = shadowOf(fragment.requireView().requireViewById<WebView>(R.id.webView)).getJavascriptInterface("Android")
    // That object's class is not known here, so postMessage is looked up and invoked by
    // reflection; idling then runs what the message queued on the main thread.
    bridge.javaClass.getMethod("postMessage", String::class.java).apply { isAccessible = true }.invoke(bridge, message)
    idle()
  }

  @Test
  fun presentsInAnActivityAndReportsThePagesEventsAndExit() {
    val activity = activity()
    SubscriptionManager.present(activity, url, "Streaming+", listener)
    idle()
    val fragment = shown(activity.supportFragmentManager)
    assertEquals("Streaming+", fragment.requireView().requireViewById<TextView>(R.id.titleTextView).text)
    assertEquals(url, shadowOf(fragment.requireView().requireViewById<WebView>(R.id.webView)).lastLoadedUrl)
    // The screen is pushed on the back stack under the name subscriptionManager.
    assertEquals("subscriptionManager", activity.supportFragmentManager.getBackStackEntryAt(0).name)

    post(fragment, """{"type":"event","data":{"name":"cancel","item":{"id":7},"tags":["a",null]}}""")
    // Event data becomes nested maps and lists with null kept; data that is not an object, such as
    // [1,2], produces no event.
    post(fragment, """{"type":"event","data":[1,2]}""")
    assertEquals(listOf(mapOf("name" to "cancel", "item" to mapOf("id" to 7), "tags" to listOf("a", null))), events)

    // An exit message gives onExit the error's code and message plus the data, and removes the
    // screen.
    post(fragment, """{"type":"exit","data":{"saved":true},"error":{"code":3,"message":"declined"}}""")
    assertEquals(listOf(SubscriptionManagerError(3, "declined") to mapOf("saved" to true)), exits)
    assertTrue(activity.supportFragmentManager.fragments.none { it is SubscriptionManagerFragment })
  }

  @Test
  fun presentsInPlaceOfAHostFragmentAndReportsACloseWithoutAnError() {
    val activity = activity()
    val host = Fragment()
    activity.supportFragmentManager.beginTransaction().add(android.R.id.content, host).commitNow()
    SubscriptionManager.present(host, url, "Streaming+", listener)
    idle()
    val fragment = shown(host.parentFragmentManager)
    // The screen replaces the host in the same container: it takes the host's id and the host is
    // removed.
    assertEquals(host.id, fragment.id)
    assertFalse(host.isAdded)

    val webView = fragment.requireView().requireViewById<WebView>(R.id.webView)
    fragment.requireView().requireViewById<View>(R.id.refreshButton).performClick()
    // Refresh reloads the WebView once.
    assertEquals(1, shadowOf(webView).reloadInvocations)
    post(fragment, """{"type":"event","data":{"step":"login"}}""")
    assertEquals(listOf(mapOf("step" to "login")), events)

    fragment.requireView().requireViewById<View>(R.id.closeButton).performClick()
    idle()
    // Close reports onExit with a null error and null data, and brings the host back.
    assertEquals(listOf<Pair<SubscriptionManagerError?, Map<String, Any?>?>>(null to null), exits)
    assertTrue(host.isAdded)

    // Back closes the screen as the close button does.
    SubscriptionManager.present(host, url, "Streaming+", listener)
    idle()
    activity.onBackPressedDispatcher.onBackPressed()
    idle()
    assertEquals(listOf<Pair<SubscriptionManagerError?, Map<String, Any?>?>>(null to null, null to null), exits)
    assertTrue(host.isAdded)
    // The screen consumes the back press, so the activity is not finishing.
    assertFalse(activity.isFinishing)
  }

  @Test
  fun aHostFragmentWithNoIdThrowsAfterLogging() {
    val activity = activity()
    val host = Fragment()
    // Added by tag only, the host has no container id (0), so there is no place to put the screen.
    activity.supportFragmentManager.beginTransaction().add(host, "headless").commitNow()
    assertThrows(IllegalStateException::class.java) { SubscriptionManager.present(host, url, "Streaming+", listener) }
    assertTrue(ShadowLog.getLogsForTag("TorbeTiaSDK").any { it.msg.startsWith("Host fragment has invalid ID") })
    // Nothing is added on failure: the host stays the only fragment.
    assertSame(host, activity.supportFragmentManager.fragments.single())
  }

  @Test
  fun initializesOnce() {
    SubscriptionManager.initialize(RuntimeEnvironment.getApplication())
    val logger = TorbeTiaLog.logger
    // The first initialize sets the logger and starts Datadog; the second keeps the same logger,
    // so it did nothing.
    assertTrue(logger != null && Datadog.isInitialized())
    SubscriptionManager.initialize(RuntimeEnvironment.getApplication())
    assertSame(logger, TorbeTiaLog.logger)
  }

  @Test
  fun aFailedInitializationIsLoggedAndNotRetried() {
    // A ContextWrapper with no base context makes initialization fail, and the failure is logged
    // under TorbeTiaSDK. A later call with a real context still leaves the logger null, so a
    // failed initialization is not retried.
    SubscriptionManager.initialize(ContextWrapper(null))
    assertTrue(ShadowLog.getLogsForTag("TorbeTiaSDK").any { it.msg.startsWith("Failed to initialize SDK") })
    SubscriptionManager.initialize(RuntimeEnvironment.getApplication())
    assertNull(TorbeTiaLog.logger)
  }
}
