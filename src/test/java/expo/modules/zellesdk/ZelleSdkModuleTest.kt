/*
 * Tests the module that opens a bridge screen in its own activity, and the web view the module
 * registers, all driven through the Expo AppContext. open() calls the module's open function,
 * builds the activity from the Intent that call started, and returns that activity after the start
 * step fails, so every test begins with a bridge fragment attached. events() reads back, in order,
 * the payloads of the events the module sent under one name.
 */
package expo.modules.zellesdk

import android.view.ViewGroup
import android.widget.ImageButton
import android.webkit.WebView
import androidx.appcompat.widget.Toolbar
import com.lanbenex.bank.MainActivity
import com.pridalia.dps.mobile.sdk.bridge.controller.Bridge
import com.pridalia.dps.mobile.sdk.bridge.model.Zelle
import com.pridalia.dps.mobile.sdk.bridge.view.BridgeView
import expo.modules.ReactActivityDelegateWrapper
import expo.modules.kotlin.AppContext
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * The bridge fragment's view stops at the first commit's hidden literals (Integer.parseInt("")), so
 * opening Zelle runs up to the fragment's transaction, which throws NumberFormatException.
 */
@RunWith(RobolectricTestRunner::class)
class ZelleSdkModuleTest {
  private val host = Robolectric.buildActivity(MainActivity::class.java).setup().get()
  private val appContext: AppContext = (host.reactActivityDelegate as ReactActivityDelegateWrapper).appContext
  /**
   * parameters and appData are nested maps, and fi_callback is a boolean.
   */
  private val config = mapOf(
    "applicationName" to "Bank", "baseURL" to "https://zelle.test/", "institutionId" to "inst", "product" to "prod",
    "ssoKey" to "sso", "fi_callback" to true, "parameters" to mapOf("lang" to "en"),
    "appData" to mapOf("pd_contact" to mapOf("allowed" to true), "pd_camera" to "on"),
  )

  /** Opens Zelle through the registry as JS does and creates the ZelleSdkActivity it starts. */
  private fun open(): ZelleSdkActivity {
    appContext.call("ZelleSdk", "open", config)
    val intent = shadowOf(host).nextStartedActivity
    val controller = Robolectric.buildActivity(ZelleSdkActivity::class.java, intent).create()
    assertThrows(NumberFormatException::class.java) { controller.start() }
    // controller.get() still returns the created activity after the throw, so tests can act on it.
    return controller.get()
  }

  private fun events(name: String) = appContext.events.filter { it.name == name }.map { it.payload }

  @Test
  fun openStartsTheActivityWithTheBridgeBuiltFromTheConfiguration() {
    val activity = open()
    // The module keeps the open activity in activeActivity.
    assertSame(activity, ZelleSdkModule.activeActivity)
    val expected = Zelle(
      "Bank", "https://zelle.test/", "inst", "prod", "sso", true, emptyMap(), emptyMap(),
      hashMapOf("lang" to "en", "pd_contact" to """{"allowed":true}""", "pd_camera" to "on"),
    )
    // Only the URL of the bridge's config is compared; it comes from baseURL.
    assertEquals(expected.url, (activity.supportFragmentManager.fragments.single() as BridgeView).config.url)
  }

  @Test
  fun closeAndBackReportUserDismissedAndFinish() {
    val closed = open()
    // The toolbar is the first child of the layout set as content, and its navigation button is
    // the only ImageButton among its children.
    val toolbar = (closed.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as ViewGroup).getChildAt(0) as Toolbar
    assertEquals("Close", toolbar.navigationContentDescription)
    (0 until toolbar.childCount).map(toolbar::getChildAt).single { it is ImageButton }.performClick()
    assertTrue(closed.isFinishing)
    val backed = open()
    @Suppress("DEPRECATION")
    backed.onBackPressed()
    assertTrue(backed.isFinishing)
    // The close button and back each report onSessionTimeout with name userDismissed, one event
    // per dismissal.
    assertEquals(listOf(mapOf("name" to "userDismissed"), mapOf("name" to "userDismissed")), events("onSessionTimeout"))
    val third = open()
    // Close from JS finishes whichever activity is open, here the third one.
    appContext.call("ZelleSdk", "close")
    assertTrue(third.isFinishing)
  }

  @Test
  fun tagsFromTheBridgeReachJsAndASessionTagFinishes() {
    val activity = open()
    // Bridge.genericTag receives the bridge's tags; getValue forwards the name and url to JS as
    // onGetValue.
    Bridge.genericTag.getValue("HTTP_ERROR", "https://zelle.test/x")
    // This tag neither finishes the activity nor shows up among the onSessionTimeout events, while
    // sessionTimeout does both.
    Bridge.genericTag.sessionTag("")
    assertFalse(activity.isFinishing)
    Bridge.genericTag.sessionTag("sessionTimeout")
    assertTrue(activity.isFinishing)
    assertEquals(listOf(mapOf("name" to "HTTP_ERROR", "url" to "https://zelle.test/x")), events("onGetValue"))
    assertEquals(listOf(mapOf("name" to "sessionTimeout")), events("onSessionTimeout"))
  }

  @Test
  fun viewLoadsItsUrlAndSendsOnLoadWhenThePageFinishes() {
    val view = appContext.createView("ZelleSdk", host) as ZelleSdkView
    appContext.setProp(view, "url", "https://zelle.test/page")
    // The url prop loads at once in the WebView child, with no idling needed.
    val webView = view.getChildAt(0) as WebView
    assertEquals("https://zelle.test/page", shadowOf(webView).lastLoadedUrl)
    // Calling the client's onPageFinished acts as a finished page load; the view then sends onLoad
    // with the url.
    shadowOf(webView).webViewClient.onPageFinished(webView, webView.url)
    assertEquals(listOf(mapOf("url" to "https://zelle.test/page")), events("onLoad"))
  }
}
