// Stand-in for play-services-maps' camera updates (Google Maps draws only through Google Play services on a device;
// the real factory throws until the services initialise it).
package com.google.android.gms.maps

import com.google.android.gms.maps.model.CameraPosition
import com.google.android.gms.maps.model.LatLng

/** A camera move, applied to the position the camera has when it is made. */
class CameraUpdate internal constructor(internal val transform: (CameraPosition) -> CameraPosition)

object CameraUpdateFactory {
  /** Centres the camera on [latLng] and keeps its zoom. */
  @JvmStatic
  fun newLatLng(latLng: LatLng) = CameraUpdate { it.copy(target = latLng) }
}
