/*
 * Maps the challenge's action code onto the promise: CANCEL and ERROR reject with their own codes,
 * every other code resolves.
 */
package expo.modules.tabapay

import com.cardinalcommerce.cardinalmobilesdk.enums.CardinalActionCode
import com.cardinalcommerce.cardinalmobilesdk.models.ValidateResponse
import com.cardinalcommerce.cardinalmobilesdk.services.CardinalValidateReceiver
import expo.modules.kotlin.Promise

/**
 * Settles startChallengeAndValidate with the challenge's action code and the server JWT that the
 * backend validates; a cancelled or failed challenge rejects.
 */
class ValidateReceiverCallback(private val promise: Promise) : CardinalValidateReceiver {
  override fun onValidated(response: ValidateResponse, serverJwt: String?) {
    // The else branch resolves for any code not named here, so the JS side must check actionCode
    // itself; serverJwt may be null in the resolved map.
    when (response.actionCode) {
      CardinalActionCode.CANCEL -> promise.reject("ChallengeCancelled", "The 3DS challenge was cancelled.", null)
      CardinalActionCode.ERROR -> promise.reject("ChallengeFailed", response.errorDescription, null)
      else -> promise.resolve(mapOf("actionCode" to response.actionCode.name, "serverJwt" to serverJwt))
    }
  }
}
