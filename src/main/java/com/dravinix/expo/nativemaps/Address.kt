/*
 * Expo record for an address read from JavaScript; every address part is nullable, while
 * __typename is declared non-null.
 */
package com.dravinix.expo.nativemaps

import expo.modules.kotlin.records.Field
import expo.modules.kotlin.records.Record

data class Address(
  @Field val addressLine1: String?,
  @Field val addressLine2: String?,
  @Field val city: String?,
  @Field val state: String?,
  @Field val country: String?,
  @Field val zip: String?,
  @Field val __typename: String
) : Record
