// Stand-in for the Cardinal 3-D Secure SDK (not served; its servers cannot be had).
package com.cardinalcommerce.cardinalmobilesdk.models

import com.cardinalcommerce.cardinalmobilesdk.enums.CardinalActionCode

/** The outcome of a 3DS step: its action code and, for an error, why. */
class ValidateResponse(val actionCode: CardinalActionCode, val errorDescription: String = "")
