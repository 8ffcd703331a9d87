/*
 * Expo record for map content padding; each side defaults to 0 in the constructor.
 */
package com.dravinix.expo.nativemaps

import expo.modules.kotlin.records.Field
import expo.modules.kotlin.records.Record

data class ContentPadding(
  @Field val start: Int = 0,
  @Field val end: Int = 0,
  @Field val top: Int = 0,
  @Field val bottom: Int = 0
) : Record
