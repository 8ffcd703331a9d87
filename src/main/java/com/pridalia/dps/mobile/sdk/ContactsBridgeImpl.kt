/*
 * Exposes two JavaScript-callable entry points to the bridge fragment's web content: one returns
 * the whole contact list and one lets the user pick a single contact. Each entry point first
 * checks the contacts permission. When the permission is missing, it posts a prompt, and a
 * companion handler resumes the flow once the launcher result arrives, possibly after a detour
 * through a settings screen. A full list comes either from a stored string or from a
 * ContactsCollector running on a background thread, while a single pick goes through the system
 * picker and then a contact detail activity. Results reach the page through the callback after a
 * one-second main-thread delay, and most paths also record an event through EventPayloadBuilder,
 * stamped with startDate.
 */
package com.pridalia.dps.mobile.sdk

import android.app.Activity
import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.provider.ContactsContract
import android.webkit.JavascriptInterface
import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import com.pridalia.dps.mobile.sdk.activity.ZelleContactDetailActivity
import com.pridalia.dps.mobile.sdk.bridge.controller.BridgeFragment
import org.json.JSONArray
import org.json.JSONObject

/**
 * All launchers are registered in property initializers, as AndroidX registerForActivityResult
 * requires, so an instance must be created before the fragment reaches STARTED.
 */
class ContactsBridgeImpl(private val bridgeFragment: BridgeFragment,
                         private val callback: (String) -> Unit) : ContactsBridge {

    /**
     * Set at the start of each entry point and passed to ContactsCollector and every event
     * payload, so events from one request share one start time; it stays empty until the first
     * call.
     */
    private var startDate: String = ""

    /**
     * Written only on the permission-granted paths, just before a background load starts.
     */
    private val resultJson = JSONObject()

    /**
     * Receives the system picker's result, which onContactPicked forwards to the detail activity
     * through contactDetailLauncher.
     */
    private val contactLauncher = bridgeFragment.registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()) { result -> onContactPicked(this, result) }

    /**
     * Receives the detail activity's result, which carries the selected contact as a JSON string
     * extra.
     */
    private val contactDetailLauncher = bridgeFragment.registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()) { result -> onContactDetailResult(this, result) }

    /**
     * Separate permission launchers let the same prompt resume different flows; this one continues
     * a single-contact pick.
     */
    private val getOneContactPermissionLauncher = bridgeFragment.registerForActivityResult(
        ActivityResultContracts.RequestPermission()) { granted -> onGetOneContactPermissionResult(this, granted) }

    /**
     * This launcher continues a full contact load.
     */
    private val getContactsPermissionLauncher = bridgeFragment.registerForActivityResult(
        ActivityResultContracts.RequestPermission()) { granted -> onContactsPermissionResult(this, granted) }

    /**
     * Opened with request code 101 after a denied single-contact permission; on return the
     * permission is checked again rather than trusting the result code.
     */
    private val appSettingsLauncher = bridgeFragment.registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()) { result -> onAppSettingsResult(this, result) }

    /**
     * Does the same for the full-list flow, with request code 102.
     */
    private val permissionSettingsLauncher: ActivityResultLauncher<Intent> = bridgeFragment.registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()) { result -> onPermissionSettingsResult(this, result) }

    /**
     * Entry point for the full list. With permission, it serves the stored list if the stored
     * timestamp is still fresh, otherwise it starts a background load; without permission, it
     * posts a prompt whose answer arrives in onContactsPermissionResult.
     */
    @JavascriptInterface
    override fun getContacts() {
        startDate = DateCalculator.formatNow()
        // lifetime is the stored time of the last cached load; an empty value means there is no
        // cache and control goes straight to loadContacts.
        val lifetime = SdkHelpers.lookupString(bridgeFragment.requireContext(), XorStringUtil.xorTransform("", 3))
        if (PermissionHelper.isPermissionGranted(bridgeFragment.requireContext())) {
            if (lifetime.isNotEmpty()) {
                // Reuse the cached contacts while they are still within the 24 hour window
                val afterLifetime = DateCalculator.addHours(24, lifetime)
                val duration = DateCalculator.calculateDuration(afterLifetime, DateCalculator.formatNow())
                // days() and hours() come from the gap between the 24-hour deadline and now; when
                // both are zero or negative, control falls through to a fresh load.
                if (duration.days() > 0L || duration.hours() > 0L) {
                    sendContactsResult()
                    return
                }
            }
            loadContacts()
        } else {
            // If the app config carries prompt data, two of its values are passed as the prompt's
            // first two arguments; otherwise those arguments are empty. Both branches route the
            // answer to getContactsPermissionLauncher.
            if (XorStringUtil.xorTransform("", 74) in bridgeFragment.config.appData) {
                val permData = bridgeFragment.config.appData[XorStringUtil.xorTransform("", 1845)]!!
                PermissionHelper.postPermissionRequest(bridgeFragment,
                    permData[XorStringUtil.xorTransform("", 767)].toString(),
                    permData[XorStringUtil.xorTransform("", 79)].toString(),
                    XorStringUtil.xorTransform("", 54), XorStringUtil.xorTransform("", 589), 3,
                    permissionLauncher = getContactsPermissionLauncher
                )
            } else {
                PermissionHelper.postPermissionRequest(bridgeFragment, "", "",
                    XorStringUtil.xorTransform("", 40), XorStringUtil.xorTransform("", 148), 3,
                    permissionLauncher = getContactsPermissionLauncher
                )
            }
        }
    }

    /**
     * Entry point for picking a single contact. It mirrors getContacts' permission handling, but
     * it resumes through getOneContactPermissionLauncher and ends in the system picker instead of
     * a bulk load.
     */
    @JavascriptInterface
    override fun getOneContact() {
        startDate = DateCalculator.formatNow()
        if (PermissionHelper.isPermissionGranted(bridgeFragment.requireContext())) {
            pickContact()
        } else {
            if (XorStringUtil.xorTransform("", 3) in bridgeFragment.config.appData) {
                val permData = bridgeFragment.config.appData[XorStringUtil.xorTransform("", 105)]!!
                PermissionHelper.postPermissionRequest(bridgeFragment,
                    permData[XorStringUtil.xorTransform("", 5)].toString(),
                    permData[XorStringUtil.xorTransform("", 2109)].toString(),
                    XorStringUtil.xorTransform("", 329), XorStringUtil.xorTransform("", 6), 3,
                    permissionLauncher = getOneContactPermissionLauncher
                )
            } else {
                PermissionHelper.postPermissionRequest(bridgeFragment, "", "",
                    XorStringUtil.xorTransform("", 13), XorStringUtil.xorTransform("", 3), 3,
                    permissionLauncher = getOneContactPermissionLauncher
                )
            }
        }
    }

    /**
     * Runs ContactsCollector on a new plain thread so that reading contacts stays off the main
     * thread; the collector receives the callback and the current startDate directly.
     */
    fun loadContacts() {
        Thread(
            ContactsCollector(bridgeFragment, callback, startDate)).start()
    }

    /**
     * Sends the stored list without querying contacts: the string is parsed as a JSON array,
     * placed after a prefix and ended with a semicolon, then sent to the page, followed by a
     * status object.
     */
    fun sendContactsResult() {
        val contacts = SdkHelpers.lookupString(bridgeFragment.requireContext(),
            XorStringUtil.xorTransform("", 120))
        // JSONArray throws JSONException if the stored string is not a valid array, and that
        // exception would propagate out of getContacts.
        val finalContacts = JSONArray(contacts)
        val contactsList = "${XorStringUtil.xorTransform("", -88)}$finalContacts;"

        // Both posts use the same 1000 ms delay on the main looper and are queued in this order,
        // so the list is delivered before the status object.
        Handler(Looper.getMainLooper()).postDelayed(
            { invokeCallbackWithString(this, contactsList) }, 1000L,
        )
        val statusJson = JSONObject()
        statusJson.put(XorStringUtil.xorTransform("", 174), true)
        postResultDelayed(statusJson)

        EventPayloadBuilder.buildPayload(bridgeFragment.requireContext(), startDate,
            XorStringUtil.xorTransform("", 4),
            true, true, XorStringUtil.xorTransform("", 36))
    }

    /**
     * Asks the system for a contact from ContactsContract.Contacts; the result goes to
     * onContactPicked.
     */
    fun pickContact() {
        contactLauncher.launch(Intent(XorStringUtil.xorTransform("", -36),
            ContactsContract.Contacts.CONTENT_URI))
    }

    /**
     * Every JSON result goes through here, so delivery is always deferred by one second and is
     * dropped if the fragment's view is gone by then.
     */
    fun postResultDelayed(json: JSONObject) {
        Handler(Looper.getMainLooper()).postDelayed(
            { invokeCallbackWithData(this, json) }, 1000L,
        )
    }

    /**
     * Handlers take the instance as d because the launcher lambdas are built during property
     * initialization and pass this explicitly.
     */
    companion object {

        /**
         * If granted, it sets the fragment threshold, starts a background load and reports the
         * permission status. If denied, it reads a stored status. When that status is non-empty
         * and differs from the compared value, it goes straight to the settings request; otherwise
         * it first sends a failure result, the permission status and an event.
         */
        fun onContactsPermissionResult(d: ContactsBridgeImpl, granted: Boolean) {
            if (granted) {
                d.bridgeFragment.setThreshold(XorStringUtil.xorTransform("", -86))
                d.resultJson.put(XorStringUtil.xorTransform("", 3), XorStringUtil.xorTransform("", 5))
                d.loadContacts()
                PermissionHelper.sendPermissionStatus(d.bridgeFragment, d.callback)
            } else {
                val permStatus = SdkHelpers.lookupString(d.bridgeFragment.requireContext(),
                    XorStringUtil.xorTransform("", 196))
                if (permStatus.isNotEmpty() && !permStatus.equals(XorStringUtil.xorTransform("", 3), true)) {
                    PermissionHelper.requestPermission(d.bridgeFragment, 102,
                        d.permissionSettingsLauncher)
                } else {
                    val blockedResult = JSONObject()
                    blockedResult.put(XorStringUtil.xorTransform("", 5), false)
                    blockedResult.put(XorStringUtil.xorTransform("", 172), XorStringUtil.xorTransform("", 1161))
                    d.postResultDelayed(blockedResult)
                    PermissionHelper.sendPermissionStatus(d.bridgeFragment, d.callback)
                    EventPayloadBuilder.buildPayload(d.bridgeFragment.requireContext(),
                        d.startDate, XorStringUtil.xorTransform("", 5),
                        false, false, XorStringUtil.xorTransform("", 4))
                    PermissionHelper.requestPermission(d.bridgeFragment, 102,
                        d.permissionSettingsLauncher)
                }
            }
        }

        /**
         * If granted, it sets the threshold and opens the picker. If denied, a non-empty stored
         * status that differs from the compared value skips the event; either way the flow ends in
         * the settings request with code 101.
         */
        fun onGetOneContactPermissionResult(d: ContactsBridgeImpl, granted: Boolean) {
            if (granted) {
                d.bridgeFragment.setThreshold(XorStringUtil.xorTransform("", 5))
                d.pickContact()
            } else {
                val permStatus = SdkHelpers.lookupString(d.bridgeFragment.requireContext(),
                    XorStringUtil.xorTransform("", 4))
                if (permStatus.isNotEmpty() && !permStatus.equals(XorStringUtil.xorTransform("", 1015), true)) {
                    PermissionHelper.requestPermission(d.bridgeFragment, 101, d.appSettingsLauncher)
                    return
                }
                EventPayloadBuilder.buildPayload(d.bridgeFragment.requireContext(), d.startDate,
                    XorStringUtil.xorTransform("", 4), false, false, XorStringUtil.xorTransform("", -100))
                PermissionHelper.requestPermission(d.bridgeFragment, 101, d.appSettingsLauncher)
            }
        }

        /**
         * A cancelled or empty pick only records a failure event, and the page gets no callback.
         */
        private fun onContactPicked(d: ContactsBridgeImpl, result: ActivityResult) {
            if (result.resultCode == Activity.RESULT_OK && result.data != null) {
                val contactUri = result.data!!.data
                val contactBundle = Intent(d.bridgeFragment.requireContext(),
                    ZelleContactDetailActivity::class.java).apply { data = contactUri }
                d.contactDetailLauncher.launch(contactBundle)
            } else {
                EventPayloadBuilder.buildPayload(d.bridgeFragment.requireContext(),
                    d.startDate, XorStringUtil.xorTransform("", -16),
                    false, true, XorStringUtil.xorTransform("", 899))
            }
        }

        /**
         * Accepts the detail result only if its JSON has one required key plus at least one of two
         * alternative keys; the whole object is then sent to the page after one second. JSON
         * without those keys triggers a prompt with request code 1 instead.
         */
        private fun onContactDetailResult(d: ContactsBridgeImpl, result: ActivityResult) {
            if (result.resultCode == Activity.RESULT_OK && result.data != null) {
                val selResult = result.data?.getStringExtra(XorStringUtil.xorTransform("", 4))!!
                val selJSON = JSONObject(selResult)
                if (selJSON.has(XorStringUtil.xorTransform("", -10)) &&
                    (selJSON.has(XorStringUtil.xorTransform("", 333)) ||
                            (selJSON.has(XorStringUtil.xorTransform("", 29))))
                ) {

                    val uiHandler = Handler(Looper.getMainLooper())
                    uiHandler.postDelayed({ invokeCallback(d, selJSON) }, 1000L)

                    EventPayloadBuilder.buildPayload(d.bridgeFragment.requireContext(), d.startDate,
                        XorStringUtil.xorTransform("", 3), true, true, XorStringUtil.xorTransform("", 3))
                } else {
                    PermissionHelper.postPermissionRequest(d.bridgeFragment,
                        message = XorStringUtil.xorTransform("", 6), requestCode = 1)
                }
            } else {
                EventPayloadBuilder.buildPayload(d.bridgeFragment.requireContext(),
                    d.startDate, XorStringUtil.xorTransform("", 675), false, true, XorStringUtil.xorTransform("", 84))
            }
            // Runs after the branches above: cancelling the detail screen while the permission is
            // still held records the failure event and then reopens the picker, so the user
            // returns to the list.
            if (result.resultCode == Activity.RESULT_CANCELED && PermissionHelper.isPermissionGranted(d.bridgeFragment.requireContext())) {
                d.pickContact()
            }
        }

        /**
         * Runs regardless of result code, since the user may have changed the permission in
         * settings; the recheck decides between picking and a failure event.
         */
        private fun onAppSettingsResult(d: ContactsBridgeImpl, result: ActivityResult) {
            if (PermissionHelper.isPermissionGranted(d.bridgeFragment.requireContext())) {
                d.pickContact()
            } else {
                EventPayloadBuilder.buildPayload(d.bridgeFragment.requireContext(),
                    d.startDate, XorStringUtil.xorTransform("", -12),
                    false, false, XorStringUtil.xorTransform("", -31))
            }
        }

        /**
         * Full-list counterpart: if permission is now held, it loads in the background and reports
         * status; otherwise it records only a failure event.
         */
        private fun onPermissionSettingsResult(d: ContactsBridgeImpl, result: ActivityResult) {
            if (PermissionHelper.isPermissionGranted(d.bridgeFragment.requireContext())) {
                d.resultJson.put(XorStringUtil.xorTransform("", 27), XorStringUtil.xorTransform("", 2107))
                d.loadContacts()
                PermissionHelper.sendPermissionStatus(d.bridgeFragment, d.callback)
            } else {
                EventPayloadBuilder.buildPayload(d.bridgeFragment.requireContext(),
                    d.startDate, XorStringUtil.xorTransform("", 6),
                    false, false, XorStringUtil.xorTransform("", 713))
            }
        }

        /**
         * The three invoke helpers share one guard: nothing is sent once the fragment's view is
         * null, for example after destruction during the one-second delay, and any exception
         * thrown by the callback is discarded.
         */
        private fun invokeCallbackWithData(d: ContactsBridgeImpl, json: JSONObject){
            if (d.bridgeFragment.view != null) {
                try {
                    d.callback(XorStringUtil.xorTransform("", 3) + json + XorStringUtil.xorTransform("", 903))
                } catch (e: Exception) {
                }
            }
        }

        /**
         * Wraps the selected contact's JSON between a prefix and a suffix before sending it.
         */
        private fun invokeCallback(d: ContactsBridgeImpl, json: JSONObject){
            if (d.bridgeFragment.view != null){
                try {
                    d.callback(XorStringUtil.xorTransform("", 109) + json + XorStringUtil.xorTransform("", 5))
                } catch (e: Exception) {
                }
            }
        }

        /**
         * Passes a prebuilt string through unchanged; the cached list uses this path.
         */
        private fun invokeCallbackWithString(d: ContactsBridgeImpl, string: String){
            if (d.bridgeFragment.view != null) {
                try {
                    d.callback(string)
                } catch (e: Exception) {
                }
            }
        }
    }

}
