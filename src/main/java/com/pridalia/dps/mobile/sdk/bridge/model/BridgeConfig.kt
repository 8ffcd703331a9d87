/*
 * Mutable settings the bridge fragment is built with: page URL, branding strings and colours, app
 * data as nested string maps, and the preCacheContacts flag.
 */
package com.pridalia.dps.mobile.sdk.bridge.model

/** What the bridge's page is loaded with: its URL, colours and the app's data. */
interface BridgeConfig {
    var appName: String
    var url: String
    var icon: String
    var text: String
    var textColor: String
    var bgColor: String
    var loaderColor: String
    var appData: Map<String, Map<String, String>>
    var preCacheContacts: Boolean
}
