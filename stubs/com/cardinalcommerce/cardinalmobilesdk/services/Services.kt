// Stand-in for the Cardinal 3-D Secure SDK (not served; its servers cannot be had).
package com.cardinalcommerce.cardinalmobilesdk.services

import com.cardinalcommerce.cardinalmobilesdk.models.ValidateResponse

/** Told how Cardinal.init ended: a session id, or a response with the error. */
interface CardinalInitService {
  fun onSetupCompleted(consumerSessionId: String)

  fun onValidated(response: ValidateResponse, serverJwt: String?)
}

/** Told how a challenge ended, with the server JWT that carries its result. */
interface CardinalValidateReceiver {
  fun onValidated(response: ValidateResponse, serverJwt: String?)
}
