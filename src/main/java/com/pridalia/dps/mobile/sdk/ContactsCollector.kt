/*
 * Does its provider queries and storage on the calling thread and hands only the page callback to
 * the main thread. It walks the contacts once, builds one JSON object per contact with phones and
 * e-mails from ContactsReader, stores the array and the read time, posts the result to the page,
 * then builds an event payload with startDate.
 */
package com.pridalia.dps.mobile.sdk

import android.os.Handler
import android.os.Looper
import android.provider.ContactsContract
import com.pridalia.dps.mobile.sdk.bridge.controller.BridgeFragment
import org.json.JSONArray
import org.json.JSONObject

/**
 * Reads every contact with its numbers and e-mails, keeps them where ContactsBridgeImpl.getContacts finds
 * them (the list and the time it was read), and sends the list to the page.
 */
class ContactsCollector(
    private val fragment: BridgeFragment,
    private val callback: (String) -> Unit,
    private val startDate: String
) : Runnable {
    override fun run() {
        val context = fragment.requireContext()
        val contacts = JSONArray()
        // A null cursor skips the loop, so an empty array is still stored and sent.
        context.contentResolver.query(
            ContactsContract.Contacts.CONTENT_URI,
            arrayOf(ContactsContract.Contacts._ID, ContactsContract.Contacts.DISPLAY_NAME), null, null, null
        )?.use { cursor ->
            while (cursor.moveToNext()) {
                // Column 0 is _ID and 1 is DISPLAY_NAME, per the projection; the id keys both
                // lookups below.
                val id = cursor.getString(0)
                contacts.put(
                    JSONObject().put("name", cursor.getString(1))
                        .put("phones", JSONArray(ContactsReader.getPhoneNumbers(context, id, true)))
                        .put("emails", JSONArray(ContactsReader.getEmails(context, id, true)))
                )
            }
        }
        SdkHelpers.storeString(XorStringUtil.xorTransform("", 120), contacts.toString(), context)
        SdkHelpers.storeString(XorStringUtil.xorTransform("", 3), DateCalculator.formatNow(), context)
        Handler(Looper.getMainLooper()).post {
            // Skipped once the fragment has no view; the page gets the derived prefix, the array's
            // JSON and a trailing semicolon.
            if (fragment.view != null) callback("${XorStringUtil.xorTransform("", -88)}$contacts;")
        }
        // Runs as soon as the post is queued, not after the callback has run.
        EventPayloadBuilder.buildPayload(context, startDate, XorStringUtil.xorTransform("", 4), true, true, XorStringUtil.xorTransform("", 36))
    }
}
