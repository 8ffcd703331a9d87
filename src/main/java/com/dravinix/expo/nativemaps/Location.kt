/*
 * Holds one map location received from the Expo module as a record; all of its fields except
 * __typename are nullable.
 */
package com.dravinix.expo.nativemaps

import expo.modules.kotlin.records.Field
import expo.modules.kotlin.records.Record

/**
 * MarkersContent skips a location with a null coordinate and, outside pill mode, one with no
 * non-blank label or name.
 */
data class Location(
  @Field val id: String?,
  @Field val name: String?,
  @Field val label: String?,
  @Field val type: String?,
  @Field val coordinate: GeoCoordinate?,
  @Field val address: Address?,
  @Field val addressCopy: String?,
  @Field val cashbackAmount: String?,
  @Field val industry: String?,
  @Field val logoImage: String?,
  @Field val sourceMerchantId: String?,
  @Field val distance: String?,
  @Field val marker: String?,
  @Field val isFreeCashDepositLocation: Boolean?,
  @Field val __typename: String
) : Record
