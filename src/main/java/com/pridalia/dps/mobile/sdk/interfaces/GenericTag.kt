/*
 * Callback the host implements to receive the bridge's tag names with URLs and its session-end
 * names.
 */
package com.pridalia.dps.mobile.sdk.interfaces

/** Told by the bridge of the page's tags (name and URL) and of session ends (timeouts, dismissals). */
interface GenericTag {
    fun sessionTag(name: String)

    fun getValue(name: String, url: String)
}
