package io.torbetia.scribeupsdk

import io.torbetia.scribeupsdk.data.models.SubscriptionManagerError

/** What the host app hears from the subscription manager screen. */
interface SubscriptionManagerListener {
    /** An event the page sent while the screen is shown. */
    fun onEvent(data: Map<String, Any?>)

    /** The screen has ended: error is null on success and on a user's close. */
    fun onExit(error: SubscriptionManagerError?, data: Map<String, Any?>?)
}
