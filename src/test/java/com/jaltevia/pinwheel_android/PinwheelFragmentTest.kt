/*
 * Puts PinwheelFragment in a bare AppCompatActivity and plays the link page. page posts messages
 * into the container's JavaScript interface, and each test reads the answer from the last script
 * the WebView evaluated (toPage), or from views, intents, dialogs and shadows. Several answers
 * come from background threads, so those tests poll a bounded number of times and idle the main
 * looper between tries.
 */
package com.jaltevia.pinwheel_android

import android.Manifest
import android.app.DownloadManager
import android.content.Context
import android.content.DialogInterface
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Looper
import android.provider.Settings
import android.view.View
import android.view.ViewGroup
import android.webkit.PermissionRequest
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.children
import com.jaltevia.pinwheel_android.webview.PinwheelWebContainer
import com.jaltevia.pinwheel_android.webview.secureStore
import com.sun.net.httpserver.HttpServer
import io.torbetia.scribeupsdk.keepDatadogOffline
import io.torbetia.scribeupsdk.ui.SubscriptionManagerFragment
import keystore.AndroidKeyStoreProvider
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowDownloadManager
import org.robolectric.shadows.ShadowToast
import java.net.InetSocketAddress
import java.security.Security

/** The tests act as the link page through the container's JavaScript interface. */
@RunWith(RobolectricTestRunner::class)
class PinwheelFragmentTest {
  private lateinit var activity: AppCompatActivity
  private lateinit var fragment: PinwheelFragment
  /**
   * Exactly one child of the fragment's root must be a PinwheelWebContainer; single throws
   * otherwise.
   */
  private val container get() = (fragment.requireView() as ViewGroup).children.filterIsInstance<PinwheelWebContainer>().single()
  private val webView get() = container.webView
  /**
   * The most recent script the fragment evaluated in the page, which is its latest answer. It is
   * empty before any answer, so contains checks still work.
   */
  private val toPage get() = shadowOf(webView).lastEvaluatedJavascript.orEmpty()

  private fun show(linkFragment: PinwheelFragment = PinwheelFragment.newInstance("token-1")) {
    val controller = Robolectric.buildActivity(AppCompatActivity::class.java)
    // The AppCompat theme with an action bar is set before setup, so the activity can be created
    // and has a bar for the fragment to hide.
    controller.get().setTheme(androidx.appcompat.R.style.Theme_AppCompat_Light_DarkActionBar)
    activity = controller.setup().get()
    fragment = linkFragment
    // commitNow attaches the fragment and creates its view before show returns.
    activity.supportFragmentManager.beginTransaction().add(android.R.id.content, fragment).commitNow()
  }

  /**
   * Runs everything posted to the main looper, where the fragment's reactions to page messages
   * land.
   */
  private fun idle() = shadowOf(Looper.getMainLooper()).idle()

  /** The page posts a message, as its script does through the JavaScript interface. */
  private fun page(action: String, payload: String, type: String = "PINWHEEL_INTERNAL_COMM_UP") {
    // The message is built as type, action and payload JSON, with payload pasted in as raw JSON
    // text.
    val bridge = shadowOf(webView).getJavascriptInterface(PinwheelWebContainer.JS_NAME) as PinwheelWebContainer
    bridge.postMessage("""{"type":"$type","action":"$action","payload":$payload}""")
    idle()
  }

  /**
   * Answers the last permission request with one result, the same way the system calls back into
   * the activity.
   */
  private fun answerPermission(granted: Boolean) {
    val request = shadowOf(activity).lastRequestedPermission
    val result = if (granted) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED
    activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(result))
    idle()
  }

  @Test
  fun showsTheLinkForTheTokenWithoutTheBarAndBringsTheBarBack() {
    show()
    // While shown, the fragment hides the action bar and loads a URL carrying the token with
    // sdk=android and version=3.5.2. It also enables a back callback.
    assertFalse(activity.supportActionBar!!.isShowing)
    val url = Uri.parse(shadowOf(webView).lastLoadedUrl)
    assertEquals("token-1", url.getQueryParameter("link_token"))
    assertEquals("android", url.getQueryParameter("sdk"))
    assertEquals("3.5.2", url.getQueryParameter("version"))
    assertTrue(activity.onBackPressedDispatcher.hasEnabledCallbacks())
    // Removing the fragment brings the bar back and disables the back callback.
    activity.supportFragmentManager.beginTransaction().remove(fragment).commitNow()
    idle()
    assertTrue(activity.supportActionBar!!.isShowing)
    assertFalse(activity.onBackPressedDispatcher.hasEnabledCallbacks())

    // A fragment made without newInstance has no token, and showing it throws
    // IllegalStateException.
    assertThrows(IllegalStateException::class.java) { show(PinwheelFragment()) }
  }

  @Test
  fun storageSetThenGetIsAnsweredToThePageAndAfterDeleteGetAnswersNull() {
    // The key store provider is registered only when it is missing, since the JVM may already hold
    // it from an earlier test.
    if (Security.getProvider(AndroidKeyStoreProvider.NAME) == null) Security.addProvider(AndroidKeyStoreProvider())
    show()
    // The set answers nothing, so the next lines poll the store itself, up to 200 times 20 ms
    // (about 4 s), until it holds at least two entries.
    page("storage_set", """{"key":"session","value":"s-42"}""")
    // The set runs on an IO thread and answers nothing: wait until the store holds it.
    repeat(200) { if (runBlocking { activity.secureStore.data.first() }.asMap().size < 2) Thread.sleep(20) }
    page("storage_get", """{"key":"session"}""")
    // The get answer is produced off the main thread, so this polls up to about 2 s and idles the
    // looper each turn until the answer appears.
    repeat(100) { if (!toPage.contains("storage_get")) { Thread.sleep(20); idle() } }
    assertTrue(toPage, toPage.contains(""""payload":{"key":"session","value":"s-42"}"""))

    page("storage_delete", """{"key":"session"}""")
    // Waits up to about 4 s for the delete to empty the store.
    repeat(200) { if (runBlocking { activity.secureStore.data.first() }.asMap().isNotEmpty()) Thread.sleep(20) }
    page("storage_get", """{"key":"session"}""")
    repeat(100) { if (toPage.contains("s-42")) { Thread.sleep(20); idle() } }
    // After the delete, the get answer carries the key with no value.
    assertTrue(toPage, toPage.contains(""""action":"storage_get","payload":{"key":"session"}"""))
  }

  @Test
  fun visibilityShowsAndHidesTheLinkAndCloseRemovesIt() {
    show()
    // browser_visibility hides or shows the fragment's whole root view, and browser_close removes
    // the fragment from the activity.
    page("browser_visibility", """{"visible":false}""")
    assertEquals(View.GONE, fragment.requireView().visibility)
    page("browser_visibility", """{"visible":true}""")
    assertEquals(View.VISIBLE, fragment.requireView().visibility)
    page("browser_close", "{}")
    assertFalse(fragment.isAdded)
    assertNull(activity.supportFragmentManager.findFragmentById(android.R.id.content))
  }

  @Test
  fun analyticsAndXmRequestsAreAnsweredToThePage() {
    show()
    page("analytics_request", "{}")
    // The analytics answer starts with platform android and names the app's package as appId.
    assertTrue(toPage, toPage.contains(""""action":"analytics_request","payload":{"platform":"android","""))
    assertTrue(toPage, toPage.contains(""""appId":"${activity.packageName}""""))
    page("xm_request", """{"message":{"kind":"ping","n":1}}""")
    // xm_request passes its message object on to the page window by postMessage with the '*'
    // target, and that call is the whole evaluated script.
    assertEquals("""window.postMessage({"kind":"ping","n":1}, '*')""", toPage)
  }

  @Test
  fun setosOpensTheAppsSettings() {
    show()
    // setos_request opens the system details screen of this app, addressed by a package: URI.
    page("setos_request", "{}")
    val intent = shadowOf(activity).nextStartedActivity
    assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, intent.action)
    assertEquals("package:${activity.packageName}", intent.dataString)
  }

  @Test
  fun edgeRequestAnswersThePageWithStatusAndBody() {
    // A loopback server on a free port echoes the method, the X-Id header and the body. The
    // /missing path answers 404, and every other path answers 201.
    val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    server.createContext("/") { exchange ->
      val body = "${exchange.requestMethod} ${exchange.requestHeaders.getFirst("X-Id")} ${exchange.requestBody.readBytes().decodeToString()}".toByteArray()
      exchange.sendResponseHeaders(if (exchange.requestURI.path == "/missing") 404 else 201, body.size.toLong())
      exchange.responseBody.use { it.write(body) }
    }
    server.start()
    try {
      show()
      val url = "http://127.0.0.1:${server.address.port}"
      edge("r1", "$url/items")
      // r1 is a POST with header X-Id r1 and body b-r1, so the echoed body reads "POST r1 b-r1".
      assertTrue(toPage, toPage.contains(""""payload":{"id":"r1","status":201,"body":"POST r1 b-r1"}"""))
      // An error status answers with the error stream's body.
      edge("r2", "$url/missing")
      // A 404 is still answered to the page, with its status and the server's body.
      assertTrue(toPage, toPage.contains(""""payload":{"id":"r2","status":404,"body":"POST r2 b-r2"}"""))
    } finally {
      // Stopping in finally frees the port and server thread even when an assertion fails.
      server.stop(0)
    }
  }

  @Test
  fun homerOpensTheSubscriptionManagerAndItsEventsAndExitReachThePage() {
    keepDatadogOffline()
    show()
    // homer_open shows the homer container, hides the link container and adds a
    // SubscriptionManagerFragment as a child fragment.
    page("homer_open", """{"homerUrl":"https://homer.example/start"}""")
    val homerContainer = fragment.requireView().findViewById<View>(R.id.homer_fragment_container)!!
    assertEquals(View.VISIBLE, homerContainer.visibility)
    assertEquals(View.GONE, container.visibility)
    assertTrue(fragment.childFragmentManager.findFragmentById(R.id.homer_fragment_container) is SubscriptionManagerFragment)

    // Homer's page speaks through the subscription manager's own JavaScript interface.
    val homer = fragment.childFragmentManager.findFragmentById(R.id.homer_fragment_container)!!
    // getJavascriptInterface gives a plain Object, so the homer page's postMessage is found and
    // called by reflection.
    val homerBridge = shadowOf(homer.requireView().findViewById<WebView>(io.torbetia.scribeupsdk.R.id.webView)).getJavascriptInterface("Android")
    val homerPage = homerBridge.javaClass.getMethod("postMessage", String::class.java).apply { isAccessible = true }
    // A homer event is answered to the link page as homer_event, carrying the event's data as its
    // payload.
    homerPage.invoke(homerBridge, """{"type":"event","data":{"step":"login"}}""")
    idle()
    assertTrue(toPage, toPage.contains(""""action":"homer_event","payload":{"step":"login"}"""))
    // A homer exit with an error reports homer_exited with that error. It also swaps back to the
    // link container.
    homerPage.invoke(homerBridge, """{"type":"exit","error":{"code":7,"message":"failed"}}""")
    idle()
    assertTrue(toPage, toPage.contains(""""action":"homer_exited","payload":{"error":{"code":7"""))
    assertEquals(View.VISIBLE, container.visibility)
    assertEquals(View.GONE, homerContainer.visibility)
  }

  @Test
  fun backWithHomerShownBringsTheLinkPageBack() {
    keepDatadogOffline()
    show()
    page("homer_open", """{"homerUrl":"https://homer.example/start"}""")
    // Back while homer is shown closes homer instead of the activity: homer_exited is sent, the
    // child fragment is removed and the link page shows again.
    activity.onBackPressedDispatcher.onBackPressed()
    idle()
    assertTrue(toPage, toPage.contains(""""action":"homer_exited""""))
    assertEquals(View.VISIBLE, container.visibility)
    assertEquals(View.GONE, fragment.requireView().findViewById<View>(R.id.homer_fragment_container)!!.visibility)
    assertTrue(fragment.childFragmentManager.fragments.none { it is SubscriptionManagerFragment })
    assertFalse(activity.isFinishing)
  }

  @Test
  fun cameraRationaleDismissedWithoutAButtonDeniesTheRequest() {
    show()
    // Camera is not held and a rationale is due, so the request leads to a dialog.
    shadowOf(activity.application).denyPermissions(Manifest.permission.CAMERA)
    shadowOf(activity.packageManager).setShouldShowRequestPermissionRationale(Manifest.permission.CAMERA, true)
    val request = CameraRequest()
    shadowOf(webView).webChromeClient!!.onPermissionRequest(request)
    // Cancelling the dialog, without pressing any button, must still deny the page's request.
    ShadowDialog.getLatestDialog().cancel()
    idle()
    assertTrue(request.denied)
  }

  @Test
  fun aDownloadFromThePageOrTheWebViewIsQueuedUnderItsCleanedName() {
    // Reset so the first queued request of this test is index 0.
    ShadowDownloadManager.reset()
    show()
    // Download events come with their own type and no action. The file name "a/b\c.pdf" is cut
    // after its last slash or backslash, leaving "c.pdf".
    page("", """{"url":"https://files.example/r.pdf","fileName":"a/b\\c.pdf"}""", type = "PINWHEEL_URL_DOWNLOAD_EVENT")
    val manager = shadowOf(activity.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager)
    val request = shadowOf(manager.getRequest(0))
    assertEquals("https://files.example/r.pdf", request.uri.toString())
    assertEquals("c.pdf", request.destination.lastPathSegment)

    // A download the WebView itself starts is queued under the name its headers give.
    shadowOf(webView).downloadListener.onDownloadStart("https://files.example/get?id=9", "agent", "attachment; filename=\"statement.pdf\"", "application/pdf", 10)
    // A download the WebView starts itself takes its file name from the Content-Disposition
    // header, here statement.pdf, not from the URL.
    val fromWebView = shadowOf(manager.getRequest(1))
    assertEquals("https://files.example/get?id=9", fromWebView.uri.toString())
    assertEquals("statement.pdf", fromWebView.destination.lastPathSegment)
  }

  @Test
  fun backGoesBackInThePageWhenItCanElseThePressIsPassedOn() {
    show()
    // While the page can go back, back calls goBack once and the activity stays.
    shadowOf(webView).setCanGoBack(true)
    activity.onBackPressedDispatcher.onBackPressed()
    assertEquals(1, shadowOf(webView).goBackInvocations)
    assertFalse(activity.isFinishing)

    // When it can't, goBack is not called again, and the press is passed on so the activity
    // finishes.
    shadowOf(webView).setCanGoBack(false)
    activity.onBackPressedDispatcher.onBackPressed()
    assertEquals(1, shadowOf(webView).goBackInvocations)
    assertTrue(activity.isFinishing)
  }

  @Test
  fun cameraIsGrantedWhenHeldElseAskedAndDeniedOnRefusal() {
    show()
    val chrome = shadowOf(webView).webChromeClient!!
    val held = CameraRequest()
    shadowOf(activity.application).grantPermissions(Manifest.permission.CAMERA)
    // Camera already held: the request is granted at once with video capture only.
    chrome.onPermissionRequest(held)
    assertEquals(listOf(PermissionRequest.RESOURCE_VIDEO_CAPTURE), held.granted)

    shadowOf(activity.application).denyPermissions(Manifest.permission.CAMERA)
    val asked = CameraRequest()
    // Camera not held: the activity asks for CAMERA, and a refusal denies the page's request.
    chrome.onPermissionRequest(asked)
    assertEquals(listOf(Manifest.permission.CAMERA), shadowOf(activity).lastRequestedPermission.requestedPermissions.toList())
    answerPermission(granted = false)
    assertTrue(asked.denied)

    // With a rationale due, a dialog is shown first, and its negative button denies the request.
    shadowOf(activity.packageManager).setShouldShowRequestPermissionRationale(Manifest.permission.CAMERA, true)
    val refused = CameraRequest()
    chrome.onPermissionRequest(refused)
    (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_NEGATIVE)!!.performClick()
    idle()
    assertTrue(refused.denied)
  }

  @Test
  fun storagePermissionRunsThePendingDownloadOnGrantAndToastsOnDenial() {
    show()
    var ran = 0
    // On grant the pending download runs once. On denial it does not run, so ran stays at 1, and a
    // toast explains why.
    fragment.requestStoragePermission { ran++ }
    answerPermission(granted = true)
    assertEquals(1, ran)
    fragment.requestStoragePermission { ran++ }
    answerPermission(granted = false)
    assertEquals(1, ran)
    assertEquals("Storage permission denied, unable to complete download.", ShadowToast.getTextOfLatestToast())
  }

  @Test
  fun pageEventsShowTheEdgeHostAndBlockedRequestsGet403() {
    show()
    val client = shadowOf(webView).webViewClient
    client.onPageStarted(webView, "https://www.login.example.com/sign-in", null)
    idle()
    assertEquals("login.example.com", container.children.filterIsInstance<TextView>().single().text)
    assertTrue(toPage, toPage.contains(""""urlChain":["www.login.example.com","login.example.com","example.com"]"""))

    // The tracker request is answered 403 by the client. The null for the CDN request lets the
    // WebView load it as usual.
    assertEquals(403, client.shouldInterceptRequest(webView, get("http://tracker.example/p.gif"))!!.statusCode)
    assertNull(client.shouldInterceptRequest(webView, get("https://cdn.example/app.js")))
  }

  private fun edge(id: String, url: String) {
    // Sends a POST with header X-Id and body "b-" plus the id, then polls up to about 4 s for an
    // answer that contains the id.
    page("edge_request", """{"id":"$id","url":"$url","method":"POST","headers":{"X-Id":"$id"},"body":"b-$id"}""")
    repeat(200) { if (!toPage.contains(id)) { Thread.sleep(20); idle() } }
  }

  /**
   * A minimal GET for a subresource, not the main frame, with no headers, as
   * shouldInterceptRequest receives it.
   */
  private fun get(url: String) = object : WebResourceRequest {
    override fun getUrl() = Uri.parse(url)
    override fun isForMainFrame() = false
    override fun isRedirect() = false
    override fun hasGesture() = false
    override fun getMethod() = "GET"
    override fun getRequestHeaders() = emptyMap<String, String>()
  }

  /**
   * Records grant and deny instead of passing them to a WebView, and asks for video capture only.
   */
  private class CameraRequest : PermissionRequest() {
    var granted: List<String>? = null
    var denied = false
    override fun getOrigin(): Uri = Uri.parse("https://link.pinwheel.example")
    override fun getResources() = arrayOf(RESOURCE_VIDEO_CAPTURE)
    override fun grant(resources: Array<out String>) { granted = resources.toList() }
    override fun deny() { denied = true }
  }
}
