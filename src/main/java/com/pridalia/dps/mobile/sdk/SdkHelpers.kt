/*
 * Static wrappers over PreferenceStore for reading and writing string preferences by key; both
 * dereference the Context with !!, so a null Context throws NullPointerException before the store
 * is touched.
 */
package com.pridalia.dps.mobile.sdk

import android.content.Context

abstract class SdkHelpers {

    companion object {
        fun lookupString(context: Context?, key: String): String {
            return PreferenceStore.getPreference(context!!, key)
        }

        fun storeString(key: String, value: String, context: Context?) {

            // An empty value is replaced before it is stored
            var storedValue = value
            val storeContext = context!!
            // Only a zero-length value is replaced; whitespace-only strings are stored as given.
            if (storedValue.length == 0) {
                val seed = XorStringUtil.randomValue()
                storedValue = XorStringUtil.xorTransform(if (seed * 3 % seed == 0) "" else XorStringUtil.xorTransform("", 69), -42)
            }
            PreferenceStore.putPreference(storeContext, key, storedValue)
        }

    }
}
