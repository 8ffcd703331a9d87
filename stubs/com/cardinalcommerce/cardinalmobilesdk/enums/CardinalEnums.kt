// Stand-in for the Cardinal 3-D Secure SDK (not served; its servers cannot be had).
package com.cardinalcommerce.cardinalmobilesdk.enums

enum class CardinalEnvironment { STAGING, PRODUCTION }

enum class CardinalUiType { NATIVE, BOTH }

/** How a 3DS step ended, as reported to the receiver. */
enum class CardinalActionCode { SUCCESS, CANCEL, ERROR }

/** The challenge styles the SDK may present. */
object CardinalRenderType {
  const val OTP = "OTP"
  const val SINGLE_SELECT = "SINGLE_SELECT"
  const val MULTI_SELECT = "MULTI_SELECT"
  const val OOB = "OOB"
  const val HTML = "HTML"
}
