// Stand-in for Google's TapAndPay API (play-services-tapandpay, not served): the issuer's request,
// address and token types, with the members the app calls. Requests are Serializable so that they
// travel to the wallet app in an intent.
package com.google.android.gms.tapandpay.issuer

import java.io.Serializable

/** A token of a card in the wallet, as listTokens reports it. */
class TokenInfo(
  val issuerTokenId: String,
  val issuerName: String,
  val fpanLastFour: String,
  val dpanLastFour: String,
  val network: Int,
  val tokenState: Int,
)

class UserAddress internal constructor() : Serializable {
  var name = ""; internal set
  var address1 = ""; internal set
  var address2 = ""; internal set
  var locality = ""; internal set
  var administrativeArea = ""; internal set
  var countryCode = ""; internal set
  var postalCode = ""; internal set

  class Builder {
    private val address = UserAddress()

    fun setName(name: String) = apply { address.name = name }
    fun setAddress1(address1: String) = apply { address.address1 = address1 }
    fun setAddress2(address2: String) = apply { address.address2 = address2 }
    fun setLocality(locality: String) = apply { address.locality = locality }
    fun setAdministrativeArea(area: String) = apply { address.administrativeArea = area }
    fun setCountryCode(countryCode: String) = apply { address.countryCode = countryCode }
    fun setPostalCode(postalCode: String) = apply { address.postalCode = postalCode }
    fun build() = address
  }
}

/** A card to add to the wallet: the issuer's opaque card data, its network, provider, name and address. */
class PushTokenizeRequest internal constructor() : Serializable {
  var opaquePaymentCard = ByteArray(0); internal set
  var network = 0; internal set
  var tokenServiceProvider = 0; internal set
  var displayName = ""; internal set
  var lastDigits = ""; internal set
  var userAddress: UserAddress? = null; internal set

  class Builder {
    private val request = PushTokenizeRequest()

    fun setOpaquePaymentCard(card: ByteArray) = apply { request.opaquePaymentCard = card }
    fun setNetwork(network: Int) = apply { request.network = network }
    fun setTokenServiceProvider(provider: Int) = apply { request.tokenServiceProvider = provider }
    fun setDisplayName(name: String) = apply { request.displayName = name }
    fun setLastDigits(lastDigits: String) = apply { request.lastDigits = lastDigits }
    fun setUserAddress(address: UserAddress) = apply { request.userAddress = address }
    fun build() = request
  }
}
