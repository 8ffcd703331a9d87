/*
 * Builds a white edge-to-edge screen in code, reads the Bridge settings from Intent extras, and
 * shows the Bridge's view as a Fragment below a close toolbar. On create it registers itself as
 * ZelleSdkModule.activeActivity, and on destroy it clears that reference only if it still points
 * at this instance. As the Bridge's GenericTag listener, it forwards session tags and value
 * requests to ZelleSdkModule. A non-empty session tag, the close button and back all report to
 * handleSessionTimeout, and the first two also finish the screen.
 */
package expo.modules.zellesdk

import android.graphics.Color
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.view.ViewCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import androidx.fragment.app.Fragment
import com.pridalia.dps.mobile.sdk.bridge.controller.Bridge
import com.pridalia.dps.mobile.sdk.bridge.model.Zelle
import com.pridalia.dps.mobile.sdk.interfaces.GenericTag
import org.json.JSONArray
import org.json.JSONObject

/**
 * Full-screen Activity that hosts the Pridalia Zelle SDK via BridgeView.
 *
 * Renders natively:
 *   - Edge-to-edge white status bar with dark icons at the top
 *   - White toolbar with a close button
 *   - BridgeView filling the remaining viewport
 *
 * Configuration is passed as Intent extras.
 */
class ZelleSdkActivity : AppCompatActivity(), GenericTag {

  /**
   * Assigned near the end of onCreate; reading it before then throws
   * UninitializedPropertyAccessException.
   */
  private lateinit var bridge: Bridge

  /**
   * Extra keys a launcher must use: a missing string becomes empty, a missing flag false, and a
   * missing or non-HashMap map empty.
   */
  companion object {
    const val EXTRA_APPLICATION_NAME = "applicationName"
    const val EXTRA_BASE_URL = "baseURL"
    const val EXTRA_INSTITUTION_ID = "institutionId"
    const val EXTRA_PRODUCT = "product"
    const val EXTRA_SSO_KEY = "ssoKey"
    const val EXTRA_FI_CALLBACK = "fi_callback"
    const val EXTRA_LOADER_DATA = "loaderData"
    const val EXTRA_PARAMETERS = "parameters"
    const val EXTRA_APP_DATA = "appData"
  }

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    // Published before any view setup so ZelleSdkModule can reach this screen.
    ZelleSdkModule.activeActivity = this

    // Edge-to-edge: white status bar with dark icons + white header
    WindowCompat.setDecorFitsSystemWindows(window, false)
    window.statusBarColor = Color.WHITE
    val insetsController = WindowInsetsControllerCompat(window, window.decorView)
    // A light status bar appearance gives dark icons, so they stay visible on the white bar.
    insetsController.isAppearanceLightStatusBars = true

    // Routes the Bridge's session and value callbacks to this activity's GenericTag overrides.
    @Suppress("DEPRECATION")
    Bridge.setGenericTag(this)

    val root = LinearLayout(this).apply {
      orientation = LinearLayout.VERTICAL
      layoutParams = ViewGroup.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT,
        ViewGroup.LayoutParams.MATCH_PARENT
      )
      setBackgroundColor(Color.WHITE)
    }

    val toolbar = Toolbar(this).apply {
      setBackgroundColor(Color.WHITE)
      // The AppCompat clear drawable serves as the close icon; a tap reports userDismissed before
      // finishing.
      setNavigationIcon(androidx.appcompat.R.drawable.abc_ic_clear_material)
      navigationContentDescription = "Close"
      setNavigationOnClickListener {
        ZelleSdkModule.handleSessionTimeout("userDismissed")
        finish()
      }
      layoutParams = LinearLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT,
        ViewGroup.LayoutParams.WRAP_CONTENT
      )
    }
    root.addView(toolbar)

    // Because the window no longer fits system windows, the toolbar takes the status bar height as
    // top padding, so a 24dp bar pushes its content 24dp down; the insets are passed on
    // unconsumed.
    ViewCompat.setOnApplyWindowInsetsListener(toolbar) { view, insets ->
      val statusBar = insets.getInsets(WindowInsetsCompat.Type.statusBars())
      view.setPadding(view.paddingLeft, statusBar.top, view.paddingRight, view.paddingBottom)
      insets
    }

    // A generated id gives the FragmentManager a container that does not clash with other ids.
    val containerId = View.generateViewId()
    val container = FrameLayout(this).apply {
      id = containerId
      // Height 0 with weight 1 makes the container fill all the space left below the toolbar.
      layoutParams = LinearLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f
      )
    }
    root.addView(container)

    setContentView(root)

    // Parse Bridge config from Intent extras
    val applicationName = intent.getStringExtra(EXTRA_APPLICATION_NAME) ?: ""
    val baseURL = intent.getStringExtra(EXTRA_BASE_URL) ?: ""
    val institutionId = intent.getStringExtra(EXTRA_INSTITUTION_ID) ?: ""
    val product = intent.getStringExtra(EXTRA_PRODUCT) ?: ""
    val ssoKey = intent.getStringExtra(EXTRA_SSO_KEY) ?: ""
    val fiCallback = intent.getBooleanExtra(EXTRA_FI_CALLBACK, false)

    // as? yields null for a missing extra or a value that is not a HashMap, so the map falls back
    // to empty instead of throwing; element types are not checked.
    @Suppress("UNCHECKED_CAST")
    val loaderData = intent.getSerializableExtra(EXTRA_LOADER_DATA) as? HashMap<String, String>
      ?: HashMap()

    @Suppress("UNCHECKED_CAST")
    val appData = intent.getSerializableExtra(EXTRA_APP_DATA) as? HashMap<String, Any?>
      ?: HashMap()

    @Suppress("UNCHECKED_CAST")
    val intentParameters = intent.getSerializableExtra(EXTRA_PARAMETERS) as? HashMap<String, String>
      ?: HashMap()

    // Copy the pd_contact / pd_camera / pd_gallery values from appData into
    // parameters as strings (maps and lists as JSON).
    val mergedParameters = intentParameters.toMutableMap()
    // Only these three appData keys are copied; a present value overrides a same-named intent
    // parameter. For example, pd_camera = true becomes "true", and a nested map becomes a JSON
    // object string.
    for (pdKey in listOf("pd_contact", "pd_camera", "pd_gallery")) {
      val value = appData[pdKey]
      if (value != null) {
        mergedParameters[pdKey] = stringify(value) ?: ""
      }
    }

    // Arguments are positional; the eighth is always an empty map.
    val bridgeConfig = Zelle(
      applicationName,
      baseURL,
      institutionId,
      product,
      ssoKey,
      fiCallback,
      loaderData,
      HashMap(),
      mergedParameters
    )
    bridge = Bridge(this, bridgeConfig)

    val bridgeView = bridge.view()
    // replace swaps out any Fragment already in the container, and the cast throws
    // ClassCastException if the view is not a Fragment.
    supportFragmentManager.beginTransaction()
      .replace(containerId, bridgeView as Fragment)
      .commit()
  }

  // Suppress the close animation
  override fun finish() {
    // overridePendingTransition has to follow finish for the zero resources to apply to this exit.
    super.finish()
    @Suppress("DEPRECATION")
    overridePendingTransition(0, 0)
  }

  @Deprecated("Deprecated in Java")
  override fun onBackPressed() {
    // Reports the dismissal before the default back handling runs.
    ZelleSdkModule.handleSessionTimeout("userDismissed")
    super.onBackPressed()
  }

  // --- GenericTag callbacks ---

  override fun sessionTag(name: String) {
    // An empty tag is ignored; any other name is reported as the reason and closes the screen.
    if (name.isNotEmpty()) {
      ZelleSdkModule.handleSessionTimeout(name)
      finish()
    }
  }

  override fun getValue(name: String, url: String) {
    // Every value request is forwarded with its url, whatever its name.
    ZelleSdkModule.handleGetValue(name, url)
    // The activity is not finished on these signals; the session stays intact.
    when (name) {
      "HTTP_ERROR", "NO_NETWORK" -> {
        // no-op by design (see comment above)
      }
    }
  }

  override fun onDestroy() {
    super.onDestroy()
    // The identity check leaves a newer instance registered if it was created before this one's
    // onDestroy.
    if (ZelleSdkModule.activeActivity === this) {
      ZelleSdkModule.activeActivity = null
    }
  }

  /** Stringify consumer scalar / nested object values for the Bridge parameters map. */
  private fun stringify(value: Any?): String? {
    // Strings pass through, numbers and booleans use toString, and maps and iterables become JSON.
    // A JSON failure returns null, which the caller turns into an empty string; any other type
    // falls back to toString.
    if (value == null) return null
    if (value is String) return value
    if (value is Number || value is Boolean) return value.toString()
    if (value is Map<*, *>) {
      return try { JSONObject(value).toString() } catch (_: Throwable) { null }
    }
    if (value is Iterable<*>) {
      return try { JSONArray(value.toList()).toString() } catch (_: Throwable) { null }
    }
    return value.toString()
  }
}
