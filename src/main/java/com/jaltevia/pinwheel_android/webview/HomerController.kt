/*
 * Swaps the web container for a child HomerFragment and relays that fragment's results back into
 * the WebView. openHomer posts two tasks to the main looper, which runs them in posting order:
 * first the visibility swap, then the transaction that registers result listeners and adds the
 * fragment. A "homerEvent" result forwards its JSON to the WebView. A "homerExited" result reports
 * any error, restores visibility and pops the back stack. Nothing happens when the controller is
 * disabled or the fragment reference has been cleared.
 */
package com.jaltevia.pinwheel_android.webview

import android.os.Build
import android.os.Bundle
import android.view.View
import android.webkit.WebView
import androidx.fragment.app.FragmentContainerView
import com.jaltevia.pinwheel_android.PinwheelFragment
import com.jaltevia.pinwheel_android.R
import com.jaltevia.pinwheel_android.internal.model.PinwheelHomerOpenPayload
import io.torbetia.scribeupsdk.data.models.SubscriptionManagerError
import java.lang.ref.WeakReference

class HomerController(
    private val webView: WebView,
    private val container: PinwheelWebContainer,
    private val fragmentRef: WeakReference<PinwheelFragment>?,
    private val enabled: Boolean
) {

    fun openHomer(homerOpenPayload: PinwheelHomerOpenPayload) {
        if (!enabled) return
        val url = homerOpenPayload.homerUrl
        // The fragment is held weakly; once it is collected, openHomer returns without changing
        // any view.
        val fragment = fragmentRef?.get() ?: return

        // Hide web container and show fragment container
        android.os.Handler(android.os.Looper.getMainLooper()).post {
            hideContainerAndShowHomer()
        }

        val fragmentManager = fragment.childFragmentManager
        // Posted after the visibility task, so the container is already hidden when the
        // transaction runs.
        android.os.Handler(android.os.Looper.getMainLooper()).post {
            openHomerFragment(fragmentManager, fragment, url)
        }
    }

    private fun hideContainerAndShowHomer() {
        container.setVisibility(View.GONE)
        setContainerVisible(true)
    }

    private fun openHomerFragment(
        fragmentManager: androidx.fragment.app.FragmentManager,
        fragment: PinwheelFragment,
        url: String
    ) {
        // Listeners are registered before the commit so that no result from HomerFragment is
        // missed. They are scoped to the fragment's view lifecycle, and registering again under
        // the same key replaces the earlier listener instead of adding another.
        fragmentManager.setFragmentResultListener("homerExited", fragment.viewLifecycleOwner) { _, result ->
            onHomerExited(fragmentManager, result)
        }

        fragmentManager.setFragmentResultListener("homerEvent", fragment.viewLifecycleOwner) { _, result ->
            onHomerEvent(result)
        }

        // The back stack entry is named so that onHomerExited can pop by the same name.
        fragmentManager.beginTransaction()
            .add(R.id.homer_fragment_container, HomerFragment().apply {
                arguments = Bundle().apply {
                    putString("homerUrl", url)
                }
            })
            .addToBackStack("pinwheel_homer")
            .commit()
    }

    private fun onHomerExited(
        fragmentManager: androidx.fragment.app.FragmentManager,
        result: Bundle
    ) {
        // API 33 added the type-checked getParcelable overload, and older releases need the
        // deprecated form. Both yield null when no "error" entry was set.
        val subscriptionManagerError: SubscriptionManagerError? = when {
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU -> {
                result.getParcelable("error", SubscriptionManagerError::class.java)
            }
            else -> @Suppress("DEPRECATION") result.getParcelable<SubscriptionManagerError>("error")
        }

        BridgeUtils.showError(webView, subscriptionManagerError)

        // show WebView container
        container.setVisibility(View.VISIBLE)
        setContainerVisible(false)
        fragmentManager.popBackStack("pinwheel_homer", 0)
    }

    private fun onHomerEvent(result: Bundle) {
        // A result without "json_data" is ignored; otherwise the string is forwarded unchanged.
        val json = result.getString("json_data")
        json?.let {
            BridgeUtils.sendEventJson(webView, it)
        }
    }

    /**
     * The local container is the FragmentContainerView inside the fragment's view and shadows the
     * web container property. If the fragment or its view is gone, nothing changes.
     */
    private fun setContainerVisible(visible: Boolean) {
        val fragment = fragmentRef?.get() ?: return
        val container = fragment.view?.findViewById<FragmentContainerView?>(R.id.homer_fragment_container) ?: return
        container.visibility = if (visible) View.VISIBLE else View.GONE
    }
}
