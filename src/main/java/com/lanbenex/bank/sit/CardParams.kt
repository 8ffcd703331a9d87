/*
 * Carries a card's display details and billing address as an Expo record, so each @Field is filled
 * from the same-named key. Only addressLine2 may be null.
 */
package com.lanbenex.bank.sit

import expo.modules.kotlin.records.Field
import expo.modules.kotlin.records.Record
import java.io.Serializable

data class CardParams (
  @Field val maskedCardNumber : String,
  @Field val opaquePaymentCard : String,
  @Field val cardDisplayName : String,
  @Field val last4 : String,
  @Field val addressLine1 : String,
  @Field val addressLine2 : String?,
  @Field val countryCode : String,
  @Field val city : String,
  @Field val state : String,
  @Field val addressName : String,
  @Field val postalCode : String
) : Record, Serializable
