/*
 * Wraps a single SharedPreferences instance with read, existence-check and remove operations.
 * Every method is open so a subclass can change how it reads or writes.
 */
package expo.modules.authentication.preferenceManager

import android.content.SharedPreferences

open class BasePreferenceManager(
    private val preferences: SharedPreferences
) {

    open fun getBoolean(key: String, defaultValue: Boolean = false): Boolean {
        return preferences.getBoolean(key, defaultValue)
    }

    open fun getString(key: String): String? {
        return preferences.getString(key, null)
    }

    open fun getString(key: String, defaultValue: String): String {
        // An absent key makes the one-argument getString return null, and that null becomes
        // defaultValue.
        return getString(key) ?: defaultValue
    }

    open fun contains(key: String): Boolean {
        return preferences.contains(key)
    }

    open fun remove(key: String) {
        // apply updates the in-memory map at once and writes to disk asynchronously.
        preferences.edit().remove(key).apply()
    }
}
