// Stand-in for maps-compose's GoogleMap and markers (Google Maps draws its tiles only through Google Play services on a
// device): the map lays out its marker content at their positions under the camera, reports loaded once composed, and
// moves the camera by drags and pinches as far as its ui settings allow; it draws no tiles.
package com.google.maps.android.compose

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.gestures.detectTransformGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.Layout
import androidx.compose.ui.layout.layoutId
import com.google.android.gms.maps.model.LatLng
import kotlin.math.roundToInt

class MapUiSettings(
  val scrollGesturesEnabled: Boolean = true,
  val zoomGesturesEnabled: Boolean = true,
  val tiltGesturesEnabled: Boolean = true,
  val scrollGesturesEnabledDuringRotateOrZoom: Boolean = true,
)

class MarkerState(position: LatLng = LatLng(0.0, 0.0)) {
  var position by mutableStateOf(position)
}

private class MarkerData(val state: MarkerState, val anchor: Offset)

@Composable
fun GoogleMap(
  modifier: Modifier,
  cameraPositionState: CameraPositionState,
  uiSettings: MapUiSettings,
  onMapLoaded: () -> Unit,
  contentPadding: PaddingValues,
  content: @Composable () -> Unit,
) {
  LaunchedEffect(Unit) { onMapLoaded() }
  val gestures = Modifier.pointerInput(uiSettings) {
    // Rotation and tilt are dropped, and tiltGesturesEnabled and
    // scrollGesturesEnabledDuringRotateOrZoom are never read, whereas the real map rotates and
    // tilts unless these forbid it.
    detectTransformGestures { _, pan, zoom, _ ->
      val scroll = if (uiSettings.scrollGesturesEnabled) pan else Offset.Zero
      val pinch = if (uiSettings.zoomGesturesEnabled) zoom else 1f
      if (scroll != Offset.Zero || pinch != 1f) cameraPositionState.gestureMove(scroll, pinch, density)
    }
  }
  Layout(content, modifier.then(gestures)) { measurables, constraints ->
    val placeables = measurables.map { it.measure(constraints.copy(minWidth = 0, minHeight = 0)) }
    layout(constraints.maxWidth, constraints.maxHeight) {
      // The camera's target is drawn at the centre of the map less its content padding.
      val left = contentPadding.calculateLeftPadding(layoutDirection).toPx()
      val right = contentPadding.calculateRightPadding(layoutDirection).toPx()
      val top = contentPadding.calculateTopPadding().toPx()
      val bottom = contentPadding.calculateBottomPadding().toPx()
      val center = Offset((left + constraints.maxWidth - right) / 2, (top + constraints.maxHeight - bottom) / 2)
      placeables.forEachIndexed { i, placeable ->
        val marker = measurables[i].layoutId as? MarkerData ?: return@forEachIndexed
        val point = cameraPositionState.toScreen(marker.state.position, center, density)
        placeable.place(
          (point.x - marker.anchor.x * placeable.width).roundToInt(),
          (point.y - marker.anchor.y * placeable.height).roundToInt()
        )
      }
    }
  }
}

/** A marker drawn by [content] at [state]'s position, [anchor] being the point of the content that lies there. */
@Composable
fun MarkerComposable(
  vararg keys: Any,
  state: MarkerState,
  anchor: Offset = Offset(0.5f, 1f),
  onClick: () -> Boolean = { false },
  content: @Composable () -> Unit,
) {
  val currentOnClick by rememberUpdatedState(onClick)
  Box(Modifier.layoutId(MarkerData(state, anchor)).pointerInput(Unit) { detectTapGestures { currentOnClick() } }) {
    // The content stays live and recomposes by itself, while the real MarkerComposable draws it
    // once into a bitmap and redraws it only when keys change.
    key(keys.toList()) { content() }
  }
}
