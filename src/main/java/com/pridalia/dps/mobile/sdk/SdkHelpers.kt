package com.pridalia.dps.mobile.sdk

import android.content.Context

abstract class SdkHelpers {

    companion object {
        fun lookupString(context: Context?, key: String): String {
            return PreferenceStore.getPreference(context!!, key)
        }

        fun showMessage(key: String, value: String, context: Context?) {

            // An empty value is replaced before it is stored
            val store = PreferenceStore
            var storedValue = value
            val storeContext = context!!
            if (storedValue.length == 0) {
                val seed = StringCipher.seed()
                storedValue = StringCipher.decode(-42, if (seed * 3 % seed == 0) "" else StringCipher.decode(69, ""))
            }
            store.putPreference(storeContext, key, storedValue)
        }

    }
}
