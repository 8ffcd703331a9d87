/*
 * Expo record for a map point; the id is nullable, while latitude and longitude are non-null
 * doubles.
 */
package com.dravinix.expo.nativemaps

import expo.modules.kotlin.records.Field
import expo.modules.kotlin.records.Record

data class GeoCoordinate(
  @Field val id: String?,
  @Field val latitude: Double,
  @Field val longitude: Double,
  @Field val __typename: String
) : Record
