/*
 * Wraps a Compose Maps screen in an Expo view. A ComposeView added at construction renders Maps
 * with this view's model, and the camera-change and marker-selection callbacks from Maps go out
 * through the two event dispatchers. Measuring is skipped until that ComposeView is attached to a
 * window.
 */
package com.dravinix.expo.nativemaps

import android.content.Context
import android.widget.LinearLayout
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.platform.ViewCompositionStrategy
import expo.modules.kotlin.AppContext
import expo.modules.kotlin.viewevent.MapEventDispatcher
import expo.modules.kotlin.views.ExpoView

class VaroExpoNativeMapsView(context: Context, appContext: AppContext) : ExpoView(context, appContext) {
  val viewModel = MapsViewModel()
  private val onCameraLocationChange by MapEventDispatcher()
  private val onMarkerSelected by MapEventDispatcher()
  // Hosts the Maps composable
  internal val composeView =
    ComposeView(context).apply {
      // Dispose the composition once the view tree's lifecycle is destroyed
      setViewCompositionStrategy(ViewCompositionStrategy.DisposeOnViewTreeLifecycleDestroyed)
      layoutParams = LinearLayout.LayoutParams(
        LinearLayout.LayoutParams.WRAP_CONTENT,
        LinearLayout.LayoutParams.WRAP_CONTENT,
      )
      setContent {
        // The second argument forwards camera changes and the third forwards marker selections,
        // each passing Maps' params unchanged to its dispatcher.
        Maps(viewModel, { params -> onCameraLocationChange(params) }, { params -> onMarkerSelected(params) })
      }
    }

  init {
    addView(composeView)
  }

  override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
    // Until attachment, any measure pass reports 0x0; after it, super measures children as usual.
    if (!composeView.isAttachedToWindow) {
      // Report an empty size until the ComposeView is attached
      setMeasuredDimension(0, 0)
      return
    }

    super.onMeasure(widthMeasureSpec, heightMeasureSpec)
  }
}
