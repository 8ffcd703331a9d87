// Stand-in for play-services-maps' CameraPosition (Google Maps draws only through Google Play services on a device).
package com.google.android.gms.maps.model

/** Where the camera looks and how close; Serializable so that rememberSaveable can keep it, as the real one is Parcelable. */
data class CameraPosition(val target: LatLng, val zoom: Float) : java.io.Serializable {
  /**
   * Holds no tilt or bearing, which the real CameraPosition also carries and fromLatLngZoom sets
   * to zero.
   */
  companion object {
    @JvmStatic
    fun fromLatLngZoom(target: LatLng, zoom: Float) = CameraPosition(target, zoom)
  }
}
