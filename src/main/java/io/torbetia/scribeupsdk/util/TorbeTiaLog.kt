/*
 * Sends every entry to logcat under one tag and, once a Datadog logger has been stored, also to
 * Datadog with the same priority, message, throwable and attributes. Both log and logException
 * funnel into write.
 */
package io.torbetia.scribeupsdk.util

import android.util.Log

import com.datadog.android.log.Logger

/**
 * The SDK's log: each entry goes to Datadog once DatadogBootstrap has set the logger up, and to
 * logcat always. An entry carries a level and attributes (given as payload or as attributes).
 */
object TorbeTiaLog {

    /**
     * Each level carries the android.util.Log priority, and both logcat and the Datadog logger
     * take that priority.
     */
    enum class Level(val priority: Int) {
        INFO(Log.INFO),
        ERROR(Log.ERROR)
    }

    private const val TAG = "TorbeTiaSDK"

    /**
     * Volatile because DatadogBootstrap sets it on one thread while entries may be written from
     * any thread. While it is null, entries reach logcat only.
     */
    @Volatile
    internal var logger: Logger? = null

    fun log(
        message: String,
        level: Level = Level.INFO,
        payload: Map<String, Any?> = emptyMap(),
        attributes: Map<String, Any?> = emptyMap()
    ) {
        // On a key present in both maps, the attributes value wins. For example, payload {a=1}
        // with attributes {a=2} sends {a=2}.
        write(level, message, null, payload + attributes)
    }

    fun logException(e: Throwable, message: String, payload: Map<String, Any?> = emptyMap()) {
        write(Level.ERROR, message, e, payload)
    }

    private fun write(level: Level, message: String, e: Throwable?, attributes: Map<String, Any?>) {
        // Attributes ride on the logcat line in Map text form, such as "saved {id=3}". A
        // throwable's stack trace follows as a logcat entry of its own.
        Log.println(level.priority, TAG, if (attributes.isEmpty()) message else "$message $attributes")
        e?.let { Log.println(level.priority, TAG, Log.getStackTraceString(it)) }
        logger?.log(level.priority, message, e, attributes)
    }
}
