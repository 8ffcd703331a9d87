package com.dravinix.expo.nativemaps

import expo.modules.kotlin.records.Record

/**
 * Every field except __typename may be null.
 */
data class Address(
  val addressLine1: String?,
  val addressLine2: String?,
  val city: String?,
  val state: String?,
  val country: String?,
  val zip: String?,
  val __typename: String
) : Record
