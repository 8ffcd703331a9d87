/*
 * Creates either a popup or an embedded view of the bridge from one activity and config, returning
 * null if construction throws a NullPointerException; the companion holds one tag listener shared
 * by all instances.
 */
package com.pridalia.dps.mobile.sdk.bridge.controller

import android.app.Activity
import com.pridalia.dps.mobile.sdk.bridge.model.BridgeConfig
import com.pridalia.dps.mobile.sdk.bridge.view.BridgePopup
import com.pridalia.dps.mobile.sdk.bridge.view.BridgeView
import com.pridalia.dps.mobile.sdk.interfaces.GenericTag

class Bridge(private val activity: Activity, private var config: BridgeConfig) {
    companion object {
        /**
         * Reading this before setGenericTag has run throws UninitializedPropertyAccessException.
         */
        lateinit var genericTag: GenericTag

        /**
         * Java callers see this setter as setGenericTagListener.
         */
        @JvmName("setGenericTagListener")
        fun setGenericTag(tag: GenericTag) {
            genericTag = tag
        }
    }

    fun popup(): BridgePopup? {
        return try {
            BridgePopup(activity, config)
        } catch (e: NullPointerException) {
            null
        }
    }

    fun view(): BridgeView? {
        return try {
            BridgeView(activity, config)
        } catch (e: NullPointerException) {
            null
        }
    }
}
