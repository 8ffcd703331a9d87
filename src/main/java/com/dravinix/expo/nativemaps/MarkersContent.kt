package com.dravinix.expo.nativemaps

import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.geometry.Offset
import com.google.android.gms.maps.model.LatLng
import com.google.maps.android.compose.MarkerComposable
import com.google.maps.android.compose.MarkerState

/**
 * Renders all markers for the map from the current values of its state.
 */
@Composable
internal fun MapsContent(
  markersToDraw: Array<Location>,
  selectedMarkerId: String?,
  usePillAnnotations: Boolean,
  viewModel: MapsViewModel,
  onMarkerSelected: (Map<String, Any>) -> Unit,
  shouldBlockUserInteraction: Boolean
) = MarkersContent(
  rememberUpdatedState(markersToDraw),
  rememberUpdatedState(selectedMarkerId),
  rememberUpdatedState(usePillAnnotations),
  viewModel,
  onMarkerSelected,
  rememberUpdatedState(shouldBlockUserInteraction)
)()

/**
 * Renders all markers for the map.
 */
private class MarkersContent(
  private val markersToDraw: State<Array<Location>>,
  private val selectedMarkerId: State<String?>,
  private val usePillAnnotations: State<Boolean>,
  private val viewModel: MapsViewModel,
  private val onMarkerSelected: (Map<String, Any>) -> Unit,
  private val shouldBlockUserInteraction: State<Boolean>
) {
  @Composable
  operator fun invoke() {
    // Reading each state once here subscribes this composable, so any change redraws the full
    // marker set.
    val markersList = markersToDraw.value
    val selectedId = selectedMarkerId.value
    val usePill = usePillAnnotations.value

    for (location in markersList) {
      val isSelected = location.id == selectedId
      val coordinate = location.coordinate
      // Blank strings count as missing: label "  " with name "Cafe" gives "Cafe"; if both are
      // blank the result is null.
      val label = location.label?.takeIf { it.isNotBlank() } ?: location.name?.takeIf { it.isNotBlank() }

      // Skip markers without coordinates, and skip non-pill markers without a label
      if (coordinate == null || (!usePill && label.isNullOrEmpty())) continue

      val markerState = MarkerState(position = LatLng(coordinate.latitude, coordinate.longitude))

      val anchor = if (usePill) {
        Offset(0.5f, 1.0f) // Bottom center anchor for pill annotations
      } else {
        // Non-pill markers without a label were already skipped, so the empty fallback only
        // satisfies the type.
        calculateOffset(label ?: "")
      }

      // Keying on what the content shows makes it render again when the selection, the location
      // or the pill mode changes.
      MarkerComposable(
        keys = *arrayOf(isSelected, location, usePill),
        state = markerState,
        anchor = anchor,
        onClick = {
          // Intercept marker taps while user interaction is blocked
          if (shouldBlockUserInteraction.value) {
            // Returning true consumes the tap, so the selection and the event below are skipped.
            return@MarkerComposable true // Consume touch and do nothing
          }
          viewModel.updateSelectedMarkerId(location.id)
          // Emit onMarkerSelected event
          onMarkerSelected(mapOf("location" to location))
          false // Return false to allow default behavior
        }
      ) {
        if (usePill) {
          RewardsMarkerContent(location = location, isSelected = isSelected)
        } else {
          StandardMarkerContent(
            iconResId = getMarkerIconResource(isSelected, location, false),
            markerName = label ?: ""
          )
        }
      }
    }
  }
}
