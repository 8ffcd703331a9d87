/*
 * Keeps view size and session values in a companion object, shared process-wide.
 */
package com.pridalia.dps.mobile.sdk

internal abstract class SessionState {
    companion object {
        var viewHeight: Int = 0
        var viewWidth: Int = 0

        var sessionId: String = ""
        var lastUpdated: Long = 0
    }
}
