// Stand-in for play-services-maps' LatLng (Google Maps draws only through Google Play services on a device).
package com.google.android.gms.maps.model

/** A point on the earth in degrees; Serializable so that a saved camera position can hold it, as the real one is Parcelable. */
data class LatLng(val latitude: Double, val longitude: Double) : java.io.Serializable
