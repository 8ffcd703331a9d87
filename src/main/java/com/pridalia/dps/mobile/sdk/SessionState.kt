package com.pridalia.dps.mobile.sdk

internal abstract class SessionState {
    companion object {
        var sessionCount: Int = 0
        var sessionLimit: Int = 0

        var sessionId: String = ""
        var lastUpdated: Long = 0
    }
}
