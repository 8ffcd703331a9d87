package io.torbetia.scribeupsdk.ui.merchant

/** A block of the merchant's login page to intercept: where it is and what to do with it. */
data class MerchantInterceptorUi(
    val selector: String,
    val action: String
)
