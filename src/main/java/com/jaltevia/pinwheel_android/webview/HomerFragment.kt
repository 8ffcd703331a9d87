/*
 * Runs the subscription manager for one session and passes what it reports to the parent fragment
 * manager rather than to a held object. With no listener set, a fragment result waits in the
 * manager, and a newer result under the same key replaces it.
 */
package com.jaltevia.pinwheel_android.webview

import android.os.Bundle
import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment
import io.torbetia.scribeupsdk.SubscriptionManager
import io.torbetia.scribeupsdk.SubscriptionManagerListener
import io.torbetia.scribeupsdk.data.models.SubscriptionManagerError
import org.json.JSONObject

/**
 * Homer: presents the ScribeUp subscription manager for "homerUrl" in this fragment's container and
 * hands its exit to the parent fragment manager as the "homerExited" result ("error") and its events
 * as "homerEvent" results ("json_data"), which HomerController listens for.
 */
class HomerFragment : Fragment() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // After re-creation the session is not presented again, so it starts once per fragment.
        if (savedInstanceState != null) return
        val results = parentFragmentManager
        // A missing homerUrl becomes an empty string; missing arguments make requireArguments
        // throw IllegalStateException.
        SubscriptionManager.present(this, requireArguments().getString("homerUrl").orEmpty(), listener = object : SubscriptionManagerListener {
            override fun onEvent(data: Map<String, Any?>) {
                results.setFragmentResult("homerEvent", bundleOf("json_data" to JSONObject(data).toString()))
            }

            override fun onExit(error: SubscriptionManagerError?, data: Map<String, Any?>?) {
                // bundleOf accepts the error only if it is Parcelable or Serializable and throws
                // IllegalArgumentException otherwise.
                results.setFragmentResult("homerExited", bundleOf("error" to error))
            }
        })
    }
}
