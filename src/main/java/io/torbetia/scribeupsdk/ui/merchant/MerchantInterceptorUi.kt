package io.torbetia.scribeupsdk.ui.merchant

/** A block of the merchant's login page to intercept; the SDK only hands these on as JSON. */
class MerchantInterceptorUi
