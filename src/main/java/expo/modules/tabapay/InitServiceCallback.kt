/*
 * Turns the Cardinal init callbacks into one promise outcome for the JS caller.
 */
package expo.modules.tabapay

import com.cardinalcommerce.cardinalmobilesdk.models.ValidateResponse
import com.cardinalcommerce.cardinalmobilesdk.services.CardinalInitService
import expo.modules.kotlin.Promise

/**
 * Settles initiate3DS: the 3DS session's id once the SDK has accepted the server JWT, or why it
 * did not.
 */
class InitServiceCallback(private val promise: Promise) : CardinalInitService {
  override fun onSetupCompleted(consumerSessionId: String) {
    promise.resolve(consumerSessionId)
  }

  override fun onValidated(response: ValidateResponse, serverJwt: String?) {
    // Every onValidated call rejects, whatever its action code, with the response's error
    // description as message.
    promise.reject("InitFailed", response.errorDescription, null)
  }
}
