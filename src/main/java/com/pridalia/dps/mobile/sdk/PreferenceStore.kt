/*
 * Static helpers that read and write single string values in private SharedPreferences.
 */
package com.pridalia.dps.mobile.sdk

import android.content.Context

abstract class PreferenceStore {

    companion object {
        fun getPreference(context: Context, key: String): String {
            val prefs = context.getSharedPreferences(XorStringUtil.xorTransform("", 36), Context.MODE_PRIVATE)
            // A missing key returns the default given here rather than null.
            return prefs.getString(key, "")!!
        }

        fun putPreference(context: Context, key: String, value: String) {
            // The file name comes from a different transform argument than the one used in
            // getPreference.
            val prefs = context.getSharedPreferences(XorStringUtil.xorTransform("", 1083), Context.MODE_PRIVATE)
            val editor = prefs.edit()
            editor.putString(key, value)
            editor.apply()
            editor.commit()
        }
    }
}
