/*
 * Runs the app as a test and prints the visible view tree. With the system properties it then
 * shows ScribeUp, the map or Pinwheel, or calls one module function. For a call, the arguments
 * come from JSON through fromJson, and the function's definition picks a sync or async call.
 * Activities the call starts are brought up afterwards: one started for its result is answered
 * before the async result is read, and one started without it is shown after a sync call.
 */
package com.lanbenex.bank

import android.app.Activity
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.TextView
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.appcompat.app.AppCompatActivity
import com.jaltevia.pinwheel_android.PinwheelFragment
import com.jaltevia.pinwheel_android.webview.PinwheelWebContainer
import expo.modules.ReactActivityDelegateWrapper
import io.torbetia.scribeupsdk.SubscriptionManager
import io.torbetia.scribeupsdk.keepDatadogOffline
import io.torbetia.scribeupsdk.R as ScribeUpR
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.io.File
import java.time.Duration

/**
 * The app's start under Robolectric (README): MainApplication, then MainActivity, and prints what
 * the screen shows. With -Dmodule=M -Dfunction=F [-Dargs='[JSON]'] it then calls M.F through the
 * app's module registry, as JS would, and prints the result. An activity the call starts for its
 * result runs and answers it; -Dpicture=FILE is the frame its camera is given. With
 * -Dshow=scribeup it first presents the ScribeUp SDK's screen and prints it; with -Dshow=map it
 * shows the VaroExpoNativeMaps view with two locations and prints the texts it draws and where.
 * With -Dshow=pinwheel it shows PinwheelFragment.newInstance("token") in an activity instead.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class Start {
  @Test
  fun start() {
    // The Pinwheel path returns before MainActivity is built, so nothing else runs with it.
    if (System.getProperty("show") == "pinwheel") return showPinwheel()
    val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    println("== ${activity.javaClass.simpleName} of ${activity.application.javaClass.simpleName} shows:")
    println(describe(activity.window.decorView))
    if (System.getProperty("show") == "scribeup") {
      keepDatadogOffline()
      // After presenting, idling the main looper lets the SDK's screen attach, so the WebView URL
      // and tree printed next are the SDK's.
      SubscriptionManager.present(activity, "https://subscriptions.example.test/manage", "Subscriptions")
      shadowOf(Looper.getMainLooper()).idle()
      println("== SubscriptionManager shows ${activity.requireViewById<WebView>(ScribeUpR.id.webView).url}:")
      println(describe(activity.window.decorView))
    }
    if (System.getProperty("show") == "map") showMap(activity)
    // Without a module property, the run ends after printing the screens.
    val module = System.getProperty("module") ?: return
    val function = System.getProperty("function")
    val appContext = (activity.reactActivityDelegate as ReactActivityDelegateWrapper).appContext
    // Without args the list is empty. For example, '[1,"a",{"k":true}]' becomes [1.0, a,
    // {k=true}].
    val args = fromJson(JSONArray(System.getProperty("args") ?: "[]")) as List<*>
    // getValue throws when the function name is missing or the module defines no such function.
    val definition = appContext.registry.definition(module).functions.getValue(function)
    val result = if (definition.isAsync) {
      // The started activity is answered and the looper idled before println, so an async result
      // that waits on the activity's answer can be filled.
      appContext.callAsync(module, function, *args.toTypedArray()).also {
        answerStartedActivity(activity)
        shadowOf(Looper.getMainLooper()).idle()
      }
    } else {
      appContext.call(module, function, *args.toTypedArray())
    }
    println("== $module.$function(${args.joinToString()}) -> $result")
    // Only sync calls get their started activity shown; async ones were already answered above.
    if (!definition.isAsync) showStartedActivity(activity)
  }

  /** An activity the call starts (not for a result) is brought up, and what it shows printed. */
  private fun showStartedActivity(activity: Activity) {
    // nextStartedActivity takes the intent off the queue, so each started activity is shown once.
    val started = shadowOf(activity).nextStartedActivity ?: return
    // The activity class comes from the intent's component, and it is built with that intent so it
    // sees the extras.
    val controller = Robolectric.buildActivity(Class.forName(started.component!!.className).asSubclass(Activity::class.java), started)
    // A failing setup is printed, and the tree it got to is still printed.
    runCatching { controller.setup() }.onFailure { println("== ${started.component!!.shortClassName} stops: $it") }
    println("== ${controller.get().javaClass.simpleName} shows:")
    println(describe(controller.get().window.decorView))
  }

  private fun answerStartedActivity(activity: Activity) {
    val started = shadowOf(activity).nextStartedActivityForResult?.intent ?: return
    // The picture file's bytes go in as an extra before the answering activity is created, so they
    // are there when it reads its intent.
    System.getProperty("picture")?.let { started.putExtra("com.miteksystems.misnap.PICTURE", File(it).readBytes()) }
    val answering = Robolectric.buildActivity(Class.forName(started.component!!.className).asSubclass(Activity::class.java), started).setup().get()
    // The answering activity's result code and intent are handed back to the caller as its
    // activity result.
    shadowOf(activity).receiveResult(started, shadowOf(answering).resultCode, shadowOf(answering).resultIntent)
  }

  @OptIn(ExperimentalComposeUiApi::class)
  private fun showMap(activity: MainActivity) {
    val appContext = (activity.reactActivityDelegate as ReactActivityDelegateWrapper).appContext
    val map = appContext.createView("VaroExpoNativeMaps", activity)
    fun place(id: String, name: String, lat: Double, lng: Double) = mapOf("id" to id, "name" to name, "type" to "WITHDRAWAL",
      "__typename" to "Location", "coordinate" to mapOf("latitude" to lat, "longitude" to lng, "__typename" to "GeoCoordinate"))
    // Props are set before the view becomes the content, so its first composition already holds
    // the camera and both ATMs.
    appContext.setProp(map, "cameraLocation", mapOf("latitude" to 37.7749, "longitude" to -122.4194, "__typename" to "GeoCoordinate"))
    appContext.setProp(map, "locations", listOf(place("1", "Civic Center ATM", 37.7793, -122.4193), place("2", "Mission ATM", 37.7599, -122.4148)))
    activity.setContentView(map)
    // Robolectric draws no frames, so the composition is laid out as a test framework does it.
    val root = ((map as ViewGroup).getChildAt(0) as ViewGroup).getChildAt(0) as ViewRootForTest
    // The Compose root sits two ViewGroup levels below the map view. Five rounds of 50 ms looper
    // time, each followed by measure and layout, advance 250 ms.
    repeat(5) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50)).also { root.measureAndLayoutForTest() } }
    println("== VaroExpoNativeMaps (camera at 37.7749, -122.4194) draws:")
    fun walk(node: SemanticsNode) {
      // Walks the semantics tree depth first and prints each text node with its position in root
      // pixels.
      node.config.getOrNull(SemanticsProperties.Text)?.let { println("  \"${it.joinToString()}\" at ${node.positionInRoot}") }
      node.children.forEach(::walk)
    }
    walk(root.semanticsOwner.unmergedRootSemanticsNode)
  }

  private fun showPinwheel() {
    val activity = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
    val fragment = PinwheelFragment.newInstance("token")
    activity.supportFragmentManager.beginTransaction().add(android.R.id.content, fragment).commitNow()
    println("== PinwheelFragment.newInstance(\"token\") shows:")
    println(describe(activity.window.decorView))
    // The second child of the fragment's root is cast to the web container.
    val container = (fragment.requireView() as ViewGroup).getChildAt(1) as PinwheelWebContainer
    println("== its WebView loads ${shadowOf(container.webView).lastLoadedUrl}")
  }

  companion object {
    /** The view tree, one view a line, with the text it shows. */
    fun describe(view: View, depth: Int = 0): String = buildString {
      // A view that is not VISIBLE is skipped along with its whole subtree.
      if (view.visibility != View.VISIBLE) return@buildString
      append("  ".repeat(depth)).append(view.javaClass.simpleName)
      // Only TextViews with text add their text in quotes, as in: TextView "main".
      if (view is TextView && view.text.isNotEmpty()) append(" \"").append(view.text).append('"')
      append('\n')
      // Children are indented one step (two spaces) deeper than their parent.
      if (view is ViewGroup) for (i in 0 until view.childCount) append(describe(view.getChildAt(i), depth + 1))
    }

    /** JSON as JS hands it to native code: objects as maps, arrays as lists, numbers as doubles. */
    fun fromJson(value: Any?): Any? = when (value) {
      is JSONObject -> value.keys().asSequence().associateWith { fromJson(value.get(it)) }
      is JSONArray -> (0 until value.length()).map { fromJson(value.get(it)) }
      is Number -> value.toDouble()
      // JSON null turns into Kotlin null, and anything else, such as strings and booleans, passes
      // through unchanged.
      JSONObject.NULL -> null
      else -> value
    }
  }
}
