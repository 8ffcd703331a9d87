/*
 * Holds token network, state, issuer and last-four fields, each defaulting to zero or empty.
 */
package com.lanbenex.bank.sit

data class CardToken(
  val network: Int = 0,
  val tokenState: Int = 0,
  val dPanLastFour: String = "",
  val fPanLastFour: String = "",
  val issuerName: String = "",
  val issuerTokenId: String = ""
)
