// Stand-in for the Cardinal 3-D Secure SDK (not served; its servers cannot be had).
package com.cardinalcommerce.cardinalmobilesdk

import android.app.Activity
import android.content.Context
import android.util.Base64
import com.cardinalcommerce.cardinalmobilesdk.enums.CardinalActionCode
import com.cardinalcommerce.cardinalmobilesdk.models.CardinalConfigurationParameters
import com.cardinalcommerce.cardinalmobilesdk.models.ValidateResponse
import com.cardinalcommerce.cardinalmobilesdk.services.CardinalInitService
import com.cardinalcommerce.cardinalmobilesdk.services.CardinalValidateReceiver
import org.json.JSONObject

/**
 * The 3DS session. init reads the server JWT it is given and reports its "jti" claim as the
 * session id, or why it refuses it; cca_continue holds the challenge until the user answers it.
 */
class Cardinal private constructor() {
  private var configuration: CardinalConfigurationParameters? = null
  private var consumerSessionId: String? = null
  private var challenge: Pair<String, CardinalValidateReceiver>? = null

  fun configure(context: Context?, parameters: CardinalConfigurationParameters) {
    configuration = parameters
    consumerSessionId = null
  }

  fun init(serverJwt: String, service: CardinalInitService) {
    val claims = runCatching { claimsOf(serverJwt) }.getOrNull()
    val sessionId = claims?.optString("jti").orEmpty()
    val refusal = when {
      configuration == null -> "configure must be called before init."
      claims == null -> "The JWT is not three Base64 URL parts with a JSON header and payload."
      sessionId.isEmpty() || !claims.has("iss") || !claims.has("iat") -> "The JWT lacks its jti, iss or iat claim."
      claims.optLong("exp", Long.MAX_VALUE / 1000) * 1000 < System.currentTimeMillis() -> "The JWT has expired."
      else -> null
    }
    if (refusal != null) return service.onValidated(ValidateResponse(CardinalActionCode.ERROR, refusal), null)
    consumerSessionId = sessionId
    service.onSetupCompleted(sessionId)
  }

  /**
   * Shows no challenge screen: the challenge only waits for answerChallenge, where the real SDK
   * presents it on the activity.
   */
  fun cca_continue(transactionId: String, payload: String, activity: Activity?, receiver: CardinalValidateReceiver) {
    val refusal = when {
      consumerSessionId == null -> "init must complete before cca_continue."
      activity == null -> "The challenge needs an activity."
      runCatching { Base64.decode(payload, Base64.DEFAULT) }.isFailure -> "The challenge payload is not Base64."
      else -> null
    }
    if (refusal != null) return receiver.onValidated(ValidateResponse(CardinalActionCode.ERROR, refusal), null)
    challenge = transactionId to receiver
  }

  /** The user's answer on the challenge screen: a test answers as the user would. */
  fun answerChallenge(actionCode: CardinalActionCode) {
    val (transactionId, receiver) = challenge ?: return
    challenge = null
    val result = JSONObject().put("ConsumerSessionId", consumerSessionId).put("TransactionId", transactionId)
      .put("ActionCode", actionCode.name)
    // The result JWT is unsigned, with alg none and an empty third part, unlike the real SDK,
    // which returns one signed for the merchant to verify.
    receiver.onValidated(ValidateResponse(actionCode), "${encode("""{"alg":"none"}""")}.${encode(result.toString())}.")
  }

  private fun claimsOf(jwt: String): JSONObject {
    val parts = jwt.split('.')
    require(parts.size == 3)
    JSONObject(decode(parts[0])).getString("alg")
    return JSONObject(decode(parts[1]))
  }

  private fun decode(part: String) = String(Base64.decode(part, Base64.URL_SAFE), Charsets.UTF_8)

  private fun encode(text: String) =
    Base64.encodeToString(text.toByteArray(), Base64.URL_SAFE or Base64.NO_WRAP or Base64.NO_PADDING)

  companion object {
    private val instance = Cardinal()

    @JvmStatic
    fun getInstance() = instance
  }
}
