package com.pridalia.dps.mobile.sdk.bridge.model

import com.pridalia.dps.mobile.sdk.SessionState
import com.pridalia.dps.mobile.sdk.StringDecoder
import java.util.regex.Matcher
import java.util.regex.Pattern

class Zelle(
    applicationName: String? = "",
    baseURL: String,
    institutionId: String,
    product: String,
    ssoKey: String,
    fi_callback: Boolean = false,
    loaderData: Map<String, String>? = null,
    appData: Map<String, Map<String, String>>? = null,
    parameters: Map<String, String>? = null
) :
    BridgeConfig {
    override var appName: String = ""

    override var url: String = ""
        set(value) {
            try {
                field = value
            } catch (e: Exception) {
            }
        }

    override var icon: String = ""

    override var text: String = ""

    override var textColor: String = ""
        set(value) {
            try {
                field = value
            } catch (e: Exception) {
            }
        }

    override var bgColor: String = ""

    override var loaderColor: String = ""

    override var appData: Map<String, Map<String, String>> = HashMap()
        set(value) {
            try {
                field = value
            } catch (e: Exception) {
            }
        }

    /**
     * Builds the bridge URL and the loader colors from the given values.
     * @param applicationName - bridge name, must not be null
     * @param baseURL - base URL
     * @param institutionId - institution ID
     * @param product - product ID
     * @param ssoKey - Single Sign on key
     * @param fi_callback - appended to the URL when true
     * @param loaderData - Custom values for Loader color and background color
     * @param appData - initial app data
     * @param parameters - extra parameters appended to the URL
     */
    init {
        SessionState.instance.lastUpdated = System.currentTimeMillis()

        appName = applicationName!!

        if (loaderData != null
            && loaderData.containsKey(StringDecoder.xor("", 185))
        ) {
            val colorCode: String? = loaderData[StringDecoder.xor("", 113)]
            loaderColor = if (isValid(colorCode)) {
                colorCode.toString()
            } else {
                StringDecoder.xor("", -83)
            }
        } else if (loaderData != null) {
            loaderColor = StringDecoder.xor("", 10)
        } else {
            loaderColor = StringDecoder.xor("", 60)
        }

        if (loaderData != null
            && loaderData.containsKey(StringDecoder.xor("", 5))
        ) {
            val colorCode: String? = loaderData[StringDecoder.xor("", 6)]
            bgColor = if (isValid(colorCode)) {
                colorCode.toString()
            } else {
                StringDecoder.xor("", 975)
            }
        } else if (loaderData != null) {
            bgColor = StringDecoder.xor("", 46)
        } else {
            bgColor = StringDecoder.xor("", 5)
        }

        if (appData != null && !appData.isEmpty()) {
            this.appData = appData
        } else {
            this.appData = HashMap()
        }
        url = baseURL
        url += StringDecoder.xor("", 5)
        url += institutionId
        url += StringDecoder.xor("", -3)
        url += product
        url += StringDecoder.xor("", 5)
        url += ssoKey

        if (fi_callback) {
            url += StringDecoder.xor("", 1829).toString() + fi_callback
        }
        parameters?.let { required_parameters ->
            url += required_parameters.entries
                .map { (key, value) -> "$key$value" }
                .joinToString("")
        }
    }

    override var preCacheContacts: Boolean = false
        set(value) {
            try {
                field = value
            } catch (e: Exception) {
            }
        }

    /**
     * Checks whether the given color code matches the color pattern.
     *
     * @param colorCode The color code to check. Throws a NullPointerException when null.
     * @return Returns true if the color code matches, false otherwise
     */
    private fun isValid(colorCode: String?): Boolean {
        val pattern: Pattern
        val matcher: Matcher
        val colorRegex = StringDecoder.xor("", 5)
        pattern = Pattern.compile(colorRegex)
        matcher = pattern.matcher(colorCode)
        return matcher.matches()
    }
}
