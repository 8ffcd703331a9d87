// Stand-in for maps-compose's camera state (Google Maps draws only through Google Play services on a device).
package com.google.maps.android.compose

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.Saver
import androidx.compose.runtime.setValue
import androidx.compose.ui.geometry.Offset
import com.google.android.gms.maps.CameraUpdate
import com.google.android.gms.maps.model.CameraPosition
import com.google.android.gms.maps.model.LatLng
import kotlin.math.PI
import kotlin.math.atan
import kotlin.math.exp
import kotlin.math.ln
import kotlin.math.log2
import kotlin.math.pow
import kotlin.math.sin

/** Why the camera's last move began. */
enum class CameraMoveStartedReason { NO_MOVEMENT_YET, GESTURE, DEVELOPER_ANIMATION }

/** The camera of a [GoogleMap]: its position and why it last moved. */
class CameraPositionState(position: CameraPosition = CameraPosition(LatLng(0.0, 0.0), 0f)) {
  /**
   * There is no isMoving flag, which the real state keeps true while the camera moves.
   */
  var position by mutableStateOf(position)
  var cameraMoveStartedReason by mutableStateOf(CameraMoveStartedReason.NO_MOVEMENT_YET)
    private set

  fun move(update: CameraUpdate) {
    // Sets the reason to DEVELOPER_ANIMATION itself, while the real state takes every reason from
    // the map's camera-move-started listener.
    cameraMoveStartedReason = CameraMoveStartedReason.DEVELOPER_ANIMATION
    position = update.transform(position)
  }

  /** The stand-in draws no frames in between: the camera lands where the animation would end. */
  suspend fun animate(update: CameraUpdate) = move(update)

  /** Web Mercator: the map's width in pixels at the camera's zoom, 256 dp at zoom 0. */
  private fun worldSize(density: Float) = 256f * density * 2f.pow(position.zoom)

  /** Where [point] lies on screen when the camera's target is drawn at [center]. */
  internal fun toScreen(point: LatLng, center: Offset, density: Float): Offset =
    center + (mercator(point) - mercator(position.target)) * worldSize(density)

  /** A drag by [pan] pixels and a pinch by [zoom] times, as the user makes them. */
  internal fun gestureMove(pan: Offset, zoom: Float, density: Float) {
    val target = mercator(position.target) - pan / worldSize(density)
    cameraMoveStartedReason = CameraMoveStartedReason.GESTURE
    position = CameraPosition(
      LatLng(90.0 - 360.0 * atan(exp((target.y - 0.5) * 2 * PI)) / PI, target.x * 360.0 - 180.0),
      position.zoom + log2(zoom)
    )
  }

  companion object {
    val Saver: Saver<CameraPositionState, CameraPosition> = Saver(save = { it.position }, restore = { CameraPositionState(it) })

    private fun mercator(point: LatLng): Offset {
      val sinLat = sin(point.latitude * PI / 180)
      return Offset(((point.longitude + 180) / 360).toFloat(), (0.5 - ln((1 + sinLat) / (1 - sinLat)) / (4 * PI)).toFloat())
    }
  }
}
