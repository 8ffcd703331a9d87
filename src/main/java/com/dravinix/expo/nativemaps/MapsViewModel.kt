package com.dravinix.expo.nativemaps

import androidx.lifecycle.ViewModel
import com.google.android.gms.maps.model.LatLng
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * ViewModel for Maps state management
 */
class MapsViewModel : ViewModel() {
  // Map configuration
  private val _locations = MutableStateFlow<Array<Location>>(arrayOf())
  /**
   * Starting camera center, used until updateCameraLocation is first called.
   */
  private val _cameraLocation = MutableStateFlow<LatLng>(LatLng(37.7749, -122.4194))
  private val _selectedMarkerId = MutableStateFlow<String?>(null)
  private val _contentPadding = MutableStateFlow(ContentPadding())
  private val _defaultZoom = MutableStateFlow<Float>(DEFAULT_ZOOM)
  private val _usePillAnnotations = MutableStateFlow<Boolean>(false)
  private val _shouldBlockUserInteraction = MutableStateFlow<Boolean>(false)
  /**
   * Clustering starts enabled, while pill mode and interaction blocking start disabled.
   */
  private val _enableClustering = MutableStateFlow<Boolean>(true)

  /**
   * Read-only views of the same flows, so only this class can change map state.
   */
  val locations: StateFlow<Array<Location>> get() = _locations
  val cameraLocation: StateFlow<LatLng> get() = _cameraLocation
  val selectedMarkerId: StateFlow<String?> get() = _selectedMarkerId
  val contentPadding: StateFlow<ContentPadding> get() = _contentPadding
  val defaultZoom: StateFlow<Float> get() = _defaultZoom
  val usePillAnnotations: StateFlow<Boolean> get() = _usePillAnnotations
  val shouldBlockUserInteraction: StateFlow<Boolean> get() = _shouldBlockUserInteraction
  val enableClustering: StateFlow<Boolean> get() = _enableClustering

  /**
   * Updates the list of locations to display on the map.
   *
   * @param newLocations Array of Location objects with coordinates, names, and metadata
   */
  fun updateLocations(newLocations: Array<Location>) {
    // StateFlow skips values equal to the current one, and array equality is identity. A new array
    // always emits, but changing the current array in place does not.
    _locations.value = newLocations
  }

  /**
   * Updates the camera center coordinates.
   * Does not affect zoom level - use updateDefaultZoom() for that.
   *
   * @param newLocation New center coordinates for the map camera
   */
  fun updateCameraLocation(newLocation: LatLng) {
    _cameraLocation.value = newLocation
  }

  /**
   * Updates the selected marker ID for highlighting.
   *
   * @param newSelectedMarkerId ID of marker to select, or null to deselect all
   */
  fun updateSelectedMarkerId(newSelectedMarkerId: String?) {
    // Selecting the already selected id again emits nothing, because StateFlow ignores equal
    // values.
    _selectedMarkerId.value = newSelectedMarkerId
  }

  /**
   * Updates content padding.
   *
   * @param newPadding New content padding
   */
  fun updateContentPadding(newPadding: ContentPadding) {
    _contentPadding.value = newPadding
  }

  /**
   * Updates the default zoom level for the map.
   *
   * @param newZoom Zoom level, or null to reset to DEFAULT_ZOOM
   */
  fun updateDefaultZoom(newZoom: Float?) {
    _defaultZoom.value = newZoom ?: DEFAULT_ZOOM
  }

  /**
   * Updates whether to use rewards annotation style for markers.
   *
   * @param usePill true to show rewards-style markers,
   *                false to show standard pin markers
   */
  fun updateUsePillAnnotations(usePill: Boolean) {
    _usePillAnnotations.value = usePill
  }

  /**
   * Updates whether to enable clustering for nearby locations.
   *
   * @param enabled true to enable clustering, false to disable
   */
  fun updateEnableClustering(enabled: Boolean) {
    _enableClustering.value = enabled
  }

  /**
   * Updates the flag to block user interaction.
   *
   * @param shouldBlock true to block interaction, false to allow normal interaction
   */
  fun updateShouldBlockUserInteraction(shouldBlock: Boolean) {
    _shouldBlockUserInteraction.value = shouldBlock
  }

  companion object {
    /**
     * Both the initial zoom and the value restored when updateDefaultZoom receives null.
     */
    const val DEFAULT_ZOOM = 13f
  }
}
