package expo.modules.zellesdk

import android.content.Context
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.LinearLayout
import expo.modules.kotlin.AppContext
import expo.modules.kotlin.viewevent.MapEventDispatcher
import expo.modules.kotlin.views.ExpoView

/**
 * Expo view hosting a full-size WebView, exposed to the module through [webView].
 *
 * Holds only generic plumbing — onLoad event for finished navigations.
 */
class ZelleSdkView(context: Context, appContext: AppContext) : ExpoView(context, appContext) {
  private val onLoad by MapEventDispatcher()

  /**
   * Internal so the module can drive it; fills this view.
   */
  internal val webView = WebView(context).apply {
    layoutParams = LinearLayout.LayoutParams(
      LinearLayout.LayoutParams.MATCH_PARENT,
      LinearLayout.LayoutParams.MATCH_PARENT
    )
    webViewClient = object : WebViewClient() {
      // Emits onLoad with the URL on every finished page load; other WebViewClient behaviour keeps
      // its defaults.
      override fun onPageFinished(view: WebView, url: String) {
        this@ZelleSdkView.onLoad(mapOf("url" to url))
      }
    }
  }

  init {
    addView(webView)
  }
}
