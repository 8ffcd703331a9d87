/*
 * Record returned to JavaScript after a capture, with every field optional and defaulting to null.
 */
package expo.modules.mitek

import expo.modules.kotlin.records.Field
import expo.modules.kotlin.records.Record

class CheckCaptureOutcome(
  @Field
  val status: CaptureStatus? = null,

  @Field
  val encodedImage: String? = null,

  @Field
  val imageWidth: String? = null,

  @Field
  val imageHeight: String? = null,

  @Field
  val metaData: String? = null
) : Record
