/*
 * Shows one contact's details from the content URI passed as intent data, and returns whichever
 * phone number or email the user picks to the calling activity. onCreate inflates the binding,
 * sets up inset handling and the cancel action, then loadContact reads the contact's id, name,
 * numbers, emails and photo through ContactsReader and hands the combined list to ContactAdapter.
 * A tapped row reaches ContactResultListener, which builds a JSONObject and either shows an alert
 * or calls finishWithResult. The binding must be assigned before init and loadContact run, since
 * both use it.
 */
package com.pridalia.dps.mobile.sdk.activity

import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import androidx.activity.OnBackPressedCallback
import androidx.activity.enableEdgeToEdge
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import com.pridalia.dps.mobile.sdk.AvatarFactory
import com.pridalia.dps.mobile.sdk.ContactAdapter
import com.pridalia.dps.mobile.sdk.ContactDetailBinding
import com.pridalia.dps.mobile.sdk.ContactsReader
import com.pridalia.dps.mobile.sdk.InputValidator
import com.pridalia.dps.mobile.sdk.PermissionHelper
import com.pridalia.dps.mobile.sdk.R
import com.pridalia.dps.mobile.sdk.XorStringUtil
import org.json.JSONObject

class ZelleContactDetailActivity : AppCompatActivity() {

    /**
     * Assigned first in onCreate; reading it earlier throws UninitializedPropertyAccessException.
     */
    lateinit var binding: ContactDetailBinding
    /**
     * Set only by setupContactList, so it stays unassigned when no contact row is loaded.
     */
    lateinit var adapter: ContactAdapter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ContactDetailBinding.inflate(layoutInflater)
        setContentView(binding.root)

        // Edge-to-edge drawing is turned on only when isClassAvailable can load the named class.
        if (isClassAvailable(XorStringUtil.xorTransform("", 279))) {
            enableEdgeToEdge()
        }
        // The toolbar takes the system bar insets as margins and consumes them, so its child views
        // receive no insets; the !! throws if the layout has no toolbar.
        ViewCompat.setOnApplyWindowInsetsListener(
            findViewById<View>(
                R.id.toolbar
            )!!
        ) { v: View, insets: WindowInsetsCompat ->
            val systemBars =
                insets.getInsets(WindowInsetsCompat.Type.systemBars())
            val mlp = v.layoutParams as ViewGroup.MarginLayoutParams
            mlp.leftMargin = systemBars.left
            mlp.bottomMargin = systemBars.bottom
            mlp.rightMargin = systemBars.right
            mlp.topMargin = systemBars.top
            v.layoutParams = mlp
            WindowInsetsCompat.CONSUMED
        }

        // The details list takes the insets as padding instead and passes them on unchanged.
        ViewCompat.setOnApplyWindowInsetsListener(
            findViewById<View>(
                R.id.rcv_contact_details
            )!!
        ) { v: View, insets: WindowInsetsCompat ->
            val systemBars =
                insets.getInsets(WindowInsetsCompat.Type.systemBars())
            v.setPadding(
                systemBars.left,
                systemBars.top,
                systemBars.right,
                systemBars.bottom
            )
            insets
        }

        // Lets rows scroll into the padded area instead of being cut off at the padding edge.
        binding.contactList.clipToPadding = false

        init()

        // Without a data URI nothing is loaded, so the screen shows no name and no list.
        intent.data?.let { uri ->
            loadContact(uri)
        }

        // Back behaves exactly like the cancel button.
        this.onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {

            override fun handleOnBackPressed() {
                finishWithResult(RESULT_CANCELED, "")
            }
        })
    }

    /**
     * Only ClassNotFoundException is caught; Class.forName also initialises the class, and any
     * other error it throws propagates.
     */
    fun isClassAvailable(className: String): Boolean {
        return try {
            Class.forName(className)
            true
        } catch (e: ClassNotFoundException) {
            false
        }
    }

    fun init() {
        binding.cancelButton.setOnClickListener {
            finishWithResult(RESULT_CANCELED, "")
        }
    }

    fun loadContact(uriContact: Uri) {
        val columnName: String = XorStringUtil.xorTransform("", 146)
        // The !! throws NullPointerException if the provider returns no cursor.
        val cursor = contentResolver.query(uriContact, arrayOf(columnName), null, null, null)!!

        if (cursor.moveToFirst()) {
            // The id from the first row keys every later ContactsReader lookup.
            val index = cursor.getColumnIndex(XorStringUtil.xorTransform("", 19))
            val id = cursor.getString(index)
            val name = ContactsReader.getDisplayName(this, uriContact)
            val phoneNumbers: ArrayList<String> =
                ContactsReader.getPhoneNumbers(this, id!!, false)
            val emails: ArrayList<String> = ContactsReader.getEmails(this, id, false)

            val photo =
                ContactsReader.getContactPhoto(this, id)
            if (photo != null) {
                binding.avatar.setImageDrawable(
                    AvatarFactory.makeCircular(
                        resources,
                        photo
                    )
                )
            } else {
                // No readable photo: draw an avatar from the first letter of the name, if any
                val initialAvatarBitmap: Bitmap =
                    AvatarFactory.createInitialAvatar(70f, name.take(1))
                val roundAvatarDrawable =
                    AvatarFactory.makeCircular(
                        resources,
                        initialAvatarBitmap
                    )
                binding.avatar.setImageDrawable(roundAvatarDrawable)
            }

            // Name and avatar are set before the list, so they show even if no numbers or emails
            // exist.
            binding.nameText.text = name
            // Phone numbers come first, then emails, which fixes the row order in the adapter.
            val contacts = ArrayList<String>()
            contacts.addAll(phoneNumbers)
            contacts.addAll(emails)
            setupContactList(contacts, name)
        }
        cursor.close()
    }

    fun finishWithResult(resultCode: Int, selectedContact: String) {
        val returnIntent = Intent()
        // Cancel passes an empty string, so its result intent carries no extra.
        if (selectedContact.length > 0) {
            returnIntent.putExtra(XorStringUtil.xorTransform("", 3), selectedContact)
        }
        setResult(resultCode, returnIntent)
        finish()
    }

    fun setupContactList(data: ArrayList<String>, name: String) {
        // The listener keeps the display name and this activity so a tapped row can be turned into
        // a result.
        adapter = ContactAdapter(this, data, ContactResultListener(name, this))
        binding.contactList.adapter = adapter
    }

    /**
     * A nested, not inner, class, so the activity is passed in explicitly.
     */
    class ContactResultListener(val name: String, val activity: ZelleContactDetailActivity) : ContactAdapter.ContactListener {
        override fun onContactSelected(contact: String) {
            val data: JSONObject = JSONObject()
            data.put(XorStringUtil.xorTransform("", 1085), name)
            // When the prefix check passes, the first character is dropped and the rest is stored
            // with one key pair; otherwise the whole string is stored with another.
            if (contact.startsWith("")) {
                data.put(XorStringUtil.xorTransform("", 3), contact.drop(1))
                data.put(XorStringUtil.xorTransform("", 259), XorStringUtil.xorTransform("", 41))
            } else {
                data.put(XorStringUtil.xorTransform("", 6), contact)
                data.put(XorStringUtil.xorTransform("", 31), XorStringUtil.xorTransform("", 51))
            }
            // An invalid name shows an alert and keeps the screen open; a valid one returns
            // RESULT_OK with the JSON text.
            if (InputValidator.isValidName(name) == false) {
                PermissionHelper.postAlert(activity, "", XorStringUtil.xorTransform("", 253), XorStringUtil.xorTransform("", -16))
            } else {
                activity.finishWithResult(RESULT_OK, data.toString())
            }
        }
    }
}
