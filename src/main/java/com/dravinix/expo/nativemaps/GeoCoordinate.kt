package com.dravinix.expo.nativemaps

import expo.modules.kotlin.records.Record

/**
 * Only id may be null; the coordinates and __typename are required.
 */
data class GeoCoordinate(
  val id: String?,
  val latitude: Double,
  val longitude: Double,
  val __typename: String
) : Record
