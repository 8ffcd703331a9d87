package io.torbetia.scribeupsdk

import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Parcelable

import com.google.gson.GsonBuilder

import io.torbetia.scribeupsdk.ui.merchant.MerchantInterceptorUi

import kotlin.math.pow

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject

import org.json.JSONArray
import org.json.JSONObject

/**
 * Helper functions and constants.
 *
 * This file contains utility functions including:
 * - Retry delay logic
 * - JSON to Map conversion
 * - URL validation utilities
 * - JSON serialization helpers
 */

/**
 * Base delay between retry attempts (in milliseconds).
 * It is multiplied by 2^(n - 1), where n is the attempt number.
 */
const val initialDelay: Long = 500L

/**
 * Calculates the delay for a given retry attempt using exponential backoff.
 *
 * @param attemptCount The current attempt number (1-based)
 * @return The delay in milliseconds
 */
fun getCurrentDelay(attemptCount: Int): Long {
    // Attempt 1 waits 500 ms, 2 waits 1000, 3 waits 2000 and 4 waits 4000. Attempt 0 gives 2^-1 =
    // 0.5, which toLong() truncates to 0, so there is no delay.
    return 2.0.pow(attemptCount - 1).toLong() * initialDelay
}

/**
 * Converts a JSON string to a Map of key-value pairs.
 *
 * @return A Map of string keys to string values, or empty map if parsing fails
 */
fun String.jsonToMap(): Map<String, String> {
    return try {
        val map = mutableMapOf<String, String>()
        val jsonElement = Json.parseToJsonElement(this)
        // Values are stored via toString(), so a JSON string keeps its quotes ({"a":"x"} maps a to
        // "\"x\"") and nested objects or arrays become their JSON text. A root that is not an
        // object makes jsonObject throw, which yields the empty map.
        jsonElement.jsonObject.forEach { (key, value) ->
            map[key] = value.toString()
        }
        map
    } catch (e: Exception) {
        emptyMap()
    }
}

/**
 * Validates if a string is a valid HTTP or HTTPS URL.
 *
 * @param urlString The URL string to validate
 * @return true if the URL is valid HTTP/HTTPS, false otherwise
 */
fun isValidURL(urlString: String?): Boolean {
    return try {
        val uri = Uri.parse(urlString!!)
        uri.scheme == "http" || uri.scheme == "https"
    } catch (e: Exception) {
        false
    }
}

/**
 * Converts a list of MerchantInterceptorUi (interceptor blocks) into a JSON string representation.
 * This function serializes the input blocks into a JSON array format using Gson.
 *
 * @param blocks A list of `MerchantInterceptorUi` instances to be serialized into a JSON string.
 * @return A JSON string representation of the provided `MerchantInterceptorUi` objects.
 *         If serialization fails, returns an empty JSON array ("[]").
 */
fun jsonStringFromInterceptorBlocks(blocks: List<MerchantInterceptorUi>): String {
    return try {
        GsonBuilder().create().toJson(blocks)
    } catch (e: Exception) {
        "[]"
    }
}

/**
 * Utility to retrieve a Parcelable item from an [Intent] in a backward-compatible way.
 *
 * This function handles the difference in API behavior introduced in Android 13 (API 33),
 * where [Intent.getParcelableExtra] was deprecated in favor of the type-safe overload.
 *
 * On Android 13+ (API 33+), it calls the type-safe variant via reflection.
 * On lower API levels, it uses the legacy variant.
 *
 * This helper avoids deprecation warnings and ensures smooth compatibility across API versions.
 */
@Suppress("UNCHECKED_CAST")
fun <T> Intent.getParcelableCompat(key: String, clazz: Class<T>): T? {
    return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
        try {
            // Reflection call to avoid deprecation warnings
            val method = Intent::class.java.getMethod("getParcelableExtra", String::class.java, Class::class.java)
            // T is erased at runtime, so this cast does not check the type; a mismatch surfaces
            // only where the caller uses the value.
            method.invoke(this, key, clazz) as T?
        } catch (e: Exception) {
            // Fall back to deprecated method if reflection fails
            @Suppress("DEPRECATION")
            this.getParcelableExtra<Parcelable>(key) as T?
        }
    } else {
        @Suppress("DEPRECATION")
        this.getParcelableExtra<Parcelable>(key) as T?
    }
}

/**
 * Converts a JSONObject to a Map: nested objects become maps, arrays lists, and JSON null null.
 */
internal fun JSONObject.toMap(): Map<String, Any?> = keys().asSequence().associateWith { toValue(get(it)) }

private fun toValue(value: Any?): Any? = when (value) {
    is JSONObject -> value.toMap()
    is JSONArray -> (0 until value.length()).map { toValue(value.get(it)) }
    JSONObject.NULL -> null
    else -> value
}
