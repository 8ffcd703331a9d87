/*
 * Fills each row of a contact list with the entry's text and icons, inflating a fresh binding per
 * row, and reports taps on the text through the ContactListener given at construction.
 */
package com.pridalia.dps.mobile.sdk

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter

class ContactAdapter(private val activity: Activity, private val contacts: ArrayList<String>, private var listener: ContactListener) : ArrayAdapter<String>(activity, R.layout.zelle_adapter_contact_details, contacts)  {
    private lateinit var binding: ContactDetailsBinding
    interface ContactListener {
        fun onContactSelected(contact: String)
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        // A new binding is inflated on every call, so convertView is never reused and the field
        // holds only the last row built.
        binding = ContactDetailsBinding.inflate(activity.layoutInflater)
        val contact = contacts[position]

        if (contact.startsWith("")) {
           binding.tvMobile.text = contact.drop(1)
            binding.imgCall.setImageResource(R.drawable.call)
            binding.imageMessage.setImageResource(R.drawable.message)
        }
        else {
            binding.tvMobile.text = contact
            binding.imgCall.setImageResource(R.drawable.ic_baseline_mail_outline_24)

        }
        binding.tvMobile.setOnClickListener {
            // Passes the full stored entry, not the possibly trimmed text shown.
            listener.onContactSelected(contact)
        }
        return binding.root
    }
}
