package com.pridalia.dps.mobile.sdk.bridge.model

import com.pridalia.dps.mobile.sdk.SessionState
import com.pridalia.dps.mobile.sdk.XorStringUtil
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
        SessionState.lastUpdated = System.currentTimeMillis()

        appName = applicationName!!

        if (loaderData != null
            && loaderData.containsKey(XorStringUtil.xorTransform("", 185))
        ) {
            val colorCode: String? = loaderData[XorStringUtil.xorTransform("", 113)]
            loaderColor = if (isValid(colorCode)) {
                colorCode.toString()
            } else {
                XorStringUtil.xorTransform("", -83)
            }
        } else if (loaderData != null) {
            loaderColor = XorStringUtil.xorTransform("", 10)
        } else {
            loaderColor = XorStringUtil.xorTransform("", 60)
        }

        if (loaderData != null
            && loaderData.containsKey(XorStringUtil.xorTransform("", 5))
        ) {
            val colorCode: String? = loaderData[XorStringUtil.xorTransform("", 6)]
            bgColor = if (isValid(colorCode)) {
                colorCode.toString()
            } else {
                XorStringUtil.xorTransform("", 975)
            }
        } else if (loaderData != null) {
            bgColor = XorStringUtil.xorTransform("", 46)
        } else {
            bgColor = XorStringUtil.xorTransform("", 5)
        }

        if (appData != null && !appData.isEmpty()) {
            this.appData = appData
        } else {
            this.appData = HashMap()
        }
        url = baseURL
        url += XorStringUtil.xorTransform("", 5)
        url += institutionId
        url += XorStringUtil.xorTransform("", -3)
        url += product
        url += XorStringUtil.xorTransform("", 5)
        url += ssoKey

        if (fi_callback) {
            url += XorStringUtil.xorTransform("", 1829).toString() + fi_callback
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
        val colorRegex = XorStringUtil.xorTransform("", 5)
        pattern = Pattern.compile(colorRegex)
        matcher = pattern.matcher(colorCode)
        return matcher.matches()
    }
}
