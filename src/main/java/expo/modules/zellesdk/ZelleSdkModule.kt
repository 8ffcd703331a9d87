/*
 * Expo module that starts ZelleSdkActivity from JS with a config map turned into intent extras,
 * closes it through the activity reference kept in the companion, and relays session timeouts and
 * tag values as events. The companion holds the latest module instance, set during definition, so
 * the static handlers can reach sendEvent; before a definition has run they do nothing.
 */
package expo.modules.zellesdk

import android.content.Intent
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition

/**
 * Opens the Zelle bridge in ZelleSdkActivity and carries its session ends and tag values to JS as
 * module events.
 */
class ZelleSdkModule : Module() {
  companion object {
    /** The open Zelle screen; ZelleSdkActivity sets it on create and clears it on destroy. */
    var activeActivity: ZelleSdkActivity? = null

    private var instance: ZelleSdkModule? = null

    fun handleSessionTimeout(name: String) {
      instance?.sendEvent("onSessionTimeout", mapOf("name" to name))
    }

    fun handleGetValue(name: String, url: String) {
      instance?.sendEvent("onGetValue", mapOf("name" to name, "url" to url))
    }
  }

  override fun definition() = ModuleDefinition {
    Name("ZelleSdk")

    Events("onSessionTimeout", "onGetValue")

    // Set while the definition is built, so events go to the most recently defined module.
    instance = this@ZelleSdkModule

    // The configuration's keys are ZelleSdkActivity's EXTRA_* names; maps travel as HashMaps.
    Function("open") { config: Map<String, Any?> ->
      val activity = appContext.currentActivity ?: throw IllegalStateException("No current activity")
      val intent = Intent(activity, ZelleSdkActivity::class.java)
      for ((key, value) in config) {
        // Values of any other type, such as numbers or lists, are dropped without notice.
        when (value) {
          is String -> intent.putExtra(key, value)
          is Boolean -> intent.putExtra(key, value)
          is Map<*, *> -> intent.putExtra(key, HashMap(value))
        }
      }
      activity.startActivity(intent)
    }

    Function("close") {
      // Does nothing when no Zelle screen is open.
      activeActivity?.finish()
    }

    // Each change of the url prop loads that URL into the view's WebView.
    View(ZelleSdkView::class) {
      Events("onLoad")

      Prop("url") { view: ZelleSdkView, url: String ->
        view.webView.loadUrl(url)
      }
    }
  }
}
