/*
 * Shows a subscription screen by swapping a SubscriptionManagerFragment into a host activity's
 * content area, or into a host fragment's slot, and reports what happens on that screen to one
 * caller-supplied listener. All work goes through one lazily created shared instance, and the
 * companion's present and initialize functions just forward to it. Each start call first runs
 * one-time Datadog and logging setup, then stores the listener and commits a replace transaction
 * that is added to the back stack. The internal deliverEvent and deliverResult turn JSON data into
 * maps and hand it to the stored listener, and deliverResult then drops the listener.
 */
package io.torbetia.scribeupsdk

import android.content.Context
import android.view.View

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.fragment.app.FragmentTransaction

import io.torbetia.scribeupsdk.data.models.SubscriptionManagerError
import io.torbetia.scribeupsdk.ui.SubscriptionManagerFragment
import io.torbetia.scribeupsdk.util.DDSite
import io.torbetia.scribeupsdk.util.DatadogBootstrap
import io.torbetia.scribeupsdk.util.TorbeTiaDDConfig
import io.torbetia.scribeupsdk.util.TorbeTiaLog

import org.json.JSONArray
import org.json.JSONObject

/**
 * The private constructor means the only way to get an object is through instance, so every caller
 * shares one listener and one initialized flag.
 */
class SubscriptionManager private constructor() {

    /**
     * Only one listener is held at a time, so each start call replaces the previous one even if it
     * was never called back.
     */
    private var listener: SubscriptionManagerListener? = null
    /**
     * Becomes true after the first setup attempt, whether that attempt succeeded or failed.
     */
    private var initialized = false

    companion object {
        @Volatile
        private var mInstance: SubscriptionManager? = null

        val instance: SubscriptionManager
            get() {
                // Every read of instance takes the class lock, not only the first one. The !!
                // after the block holds because mInstance is never set back to null.
                synchronized(SubscriptionManager::class.java) {
                    if (mInstance == null) {
                        mInstance = SubscriptionManager()
                    }
                }
                return mInstance!!
            }

        /**
         * Present the SubscriptionManager using a FragmentManager replacement in the given FragmentActivity.
         */
        @JvmStatic
        fun present(
            host: FragmentActivity,
            url: String,
            productName: String = "",
            listener: SubscriptionManagerListener? = null,
            backStackTag: String = "subscriptionManager"
        ) {
            instance.start(host, url, productName, listener, backStackTag)
        }

        /**
         * Present the SubscriptionManager in place of the given Fragment, using its parent FragmentManager.
         */
        @JvmStatic
        fun present(
            host: Fragment,
            url: String,
            productName: String = "",
            listener: SubscriptionManagerListener? = null,
            backStackTag: String = "subscriptionManager"
        ) {
            instance.start(host, url, productName, listener, backStackTag)
        }

        /**
         * Initialize SDK once (Datadog logging). Optional.
         */
        @JvmStatic
        fun initialize(context: Context) {
            // Calling this is optional, because both start overloads call ensureInitialized
            // themselves.
            instance.ensureInitialized(context)
        }
    }

    private fun ensureInitialized(context: Context) {
        if (initialized) return

        try {
            // Initialize Datadog and TorbeTiaLog
            DatadogBootstrap.initialize(
                context = context.applicationContext,
                config = TorbeTiaDDConfig(
                    token = "<DATADOG_CLIENT_TOKEN>",
                    site = DDSite.US5,
                    env = "production"
                )
            )

            TorbeTiaLog.log(
                "TorbeTiaAPIController initialized with baseURL: https://api.vendor.example",
                TorbeTiaLog.Level.INFO,
                mapOf("evt_id" to "SUA_010")
            )

            initialized = true
        } catch (e: Exception) {
            TorbeTiaLog.logException(
                e,
                "Failed to initialize SDK",
                mapOf("evt_id" to "SUB_040_a")
            )
            // Because a failed setup still counts as done, it is attempted only once, and later
            // starts do not retry it or log the failure again.
            initialized = true // Mark as initialized even if it fails
        }
    }

    /**
     * Display the SubscriptionManager screen in the given FragmentActivity.
     * Uses replace() instead of add() to work with FragmentManager instead of child FragmentManager.
     */
    fun start(
        host: FragmentActivity,
        url: String,
        productName: String = "",
        listener: SubscriptionManagerListener? = null,
        backStackTag: String = "subscriptionManager"
    ) {
        // Initialize Datadog if not already done
        ensureInitialized(host)

        TorbeTiaLog.log(
            "Starting SubscriptionManager with FragmentActivity",
            attributes = mapOf(
                "evt_id" to "SUB_050_a",
                "url" to url,
                "productName" to productName,
                "backStackTag" to backStackTag,
                "hasListener" to (listener != null).toString()
            )
        )

        try {
            // The listener is stored before the transaction. If the transaction throws, the
            // listener stays stored even though no screen is shown.
            this.listener = listener

            val fragment = SubscriptionManagerFragment.newInstance(url, productName)
            // Replacing android.R.id.content swaps out whatever fragments sit in the activity's
            // content view. With the back-stack entry, pressing back restores them. commit only
            // schedules the transaction, so the success log below means it was queued, not yet
            // run.
            host.supportFragmentManager.beginTransaction()
                .replace(android.R.id.content, fragment)
                .addToBackStack(backStackTag)
                .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
                .commit()

            TorbeTiaLog.log(
                "SubscriptionManagerFragment transaction committed successfully",
                attributes = mapOf("evt_id" to "SUB_060_a")
            )
        } catch (e: Exception) {
            // Failures here are only logged: the caller gets no exception, and the listener is not
            // told.
            TorbeTiaLog.logException(
                e,
                "Failed to start SubscriptionManager with FragmentActivity",
                mapOf("evt_id" to "SUB_070_a", "url" to url)
            )
        }
    }

    /**
     * Display the SubscriptionManager screen in place of the given Fragment, using its parent FragmentManager.
     * Requires host fragment to have a valid id.
     */
    fun start(
        host: Fragment,
        url: String,
        productName: String = "",
        listener: SubscriptionManagerListener? = null,
        backStackTag: String = "subscriptionManager"
    ) {
        // Initialize Datadog if not already done
        ensureInitialized(host.requireContext())

        TorbeTiaLog.log(
            "Starting SubscriptionManager with Fragment",
            attributes = mapOf(
                "evt_id" to "SUB_080_a",
                "url" to url,
                "productName" to productName,
                "backStackTag" to backStackTag,
                "hasListener" to (listener != null).toString(),
                "hostFragmentId" to host.id.toString()
            )
        )

        // View.NO_ID is -1. A zero id, which a fragment has when it was added without a container,
        // is also rejected, because there is no container to replace.
        if (host.id == View.NO_ID || host.id == 0) {
            val exception = IllegalStateException(
                "Host fragment must have a valid ID in order to embed SubscriptionManagerFragment"
            )
            TorbeTiaLog.logException(
                exception,
                "Host fragment has invalid ID",
                mapOf("evt_id" to "SUB_090_a")
            )
            // Unlike transaction failures, this error reaches the caller. It is thrown before the
            // listener is stored, so the previous listener is kept.
            throw exception
        }

        try {
            this.listener = listener

            val fragment = SubscriptionManagerFragment.newInstance(url, productName)
            // Using the parent manager and host.id puts the new fragment in the host's own
            // container, in place of the host.
            host.parentFragmentManager.beginTransaction()
                .replace(host.id, fragment)
                .addToBackStack(backStackTag)
                .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
                .commit()

            TorbeTiaLog.log(
                "SubscriptionManagerFragment transaction committed successfully",
                attributes = mapOf("evt_id" to "SUB_100_a")
            )
        } catch (e: Exception) {
            TorbeTiaLog.logException(
                e,
                "Failed to start SubscriptionManager with Fragment",
                mapOf("evt_id" to "SUB_110_a", "url" to url)
            )
        }
    }

    internal fun deliverEvent(data: Any?) {
        // A JSONObject is turned into a map recursively. For example, {"a":{"b":[1,null]}} becomes
        // a -> (b -> [1, null]). A Map is cast without checking its keys. Arrays and all other
        // values give null.
        val payload = when (data) {
            is JSONObject -> data.toMap()
            is Map<*, *> -> @Suppress("UNCHECKED_CAST") (data as Map<String, Any?>)
            is JSONArray -> null
            else -> null
        }
        // An event whose data is not an object or a map is dropped, and the listener is not
        // called.
        if (payload != null) {
            listener?.onEvent(payload)
        }
    }

    internal fun deliverResult(error: SubscriptionManagerError?, data: Any?) {
        TorbeTiaLog.log(
            "Delivering SubscriptionManager result",
            attributes = mapOf(
                "evt_id" to "SUB_120_a",
                "hasError" to (error != null).toString(),
                "errorCode" to (error?.code?.toString() ?: "none"),
                "isForceClose" to (error?.code == SubscriptionManagerFragment.FORCE_CLOSE_CODE).toString()
            )
        )

        // A force close is reported to the listener without an error
        val finalError = if (error?.code == SubscriptionManagerFragment.FORCE_CLOSE_CODE) {
            // A force close reaches the listener as a normal exit with no error. Only the log
            // above still marks it as a force close.
            null
        } else {
            error
        }

        // Unlike deliverEvent, a null payload here is still passed to onExit.
        val payload = when (data) {
            is JSONObject -> data.toMap()
            is Map<*, *> -> @Suppress("UNCHECKED_CAST") (data as Map<String, Any?>)
            is JSONArray -> null
            else -> null
        }

        listener?.onExit(finalError, payload)
        // After this, any later deliverEvent or deliverResult reaches no one until another start
        // stores a new listener.
        listener = null // release after use

        TorbeTiaLog.log(
            "SubscriptionManager result delivered and listener cleared",
            attributes = mapOf("evt_id" to "SUB_130_a")
        )
    }
}
