package com.dravinix.expo.nativemaps

import expo.modules.kotlin.records.Record

/**
 * Each side defaults to 0 when the caller omits it.
 */
data class ContentPadding(
  val start: Int = 0,
  val end: Int = 0,
  val top: Int = 0,
  val bottom: Int = 0
) : Record
