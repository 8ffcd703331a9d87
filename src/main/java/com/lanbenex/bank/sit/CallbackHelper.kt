/*
 * Holds the latest success and failure view-event callbacks in process-wide fields. Each register
 * call replaces the previous one, and both stay null until registered.
 */
package com.lanbenex.bank.sit

import expo.modules.kotlin.viewevent.ViewEventCallback

object CallbackHelper {
  var successCallback: ViewEventCallback<Map<String, Any>>? = null
  var failureCallback: ViewEventCallback<Map<String, Any>>? = null

  fun registerSuccessCallback(onProvisioningSuccess: ViewEventCallback<Map<String, Any>>) {
    successCallback = onProvisioningSuccess
  }

  fun registerFailureCallback(onProvisioningFailure: ViewEventCallback<Map<String, Any>>) {
    failureCallback = onProvisioningFailure
  }
}
