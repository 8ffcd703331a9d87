/*
 * Pairs each refresh-token strength with the preference keys for its stored token and its IV.
 */
package expo.module.authentication.utils

import expo.modules.authentication.preferenceManager.PreferenceManager

enum class KeyData(val tokenKey: String, val ivKey: String) {

    STRONG(PreferenceManager.REFRESH_TOKEN, PreferenceManager.REFRESH_IV),

    WEAK(PreferenceManager.WEAK_REFRESH_TOKEN, PreferenceManager.WEAK_REFRESH_IV)

}
