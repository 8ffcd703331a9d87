/*
 * Holds typed references to the views of the zelle_contact_detail layout. inflate builds the
 * layout with no parent and hands it to bind, which looks up each required child by id and fails
 * fast when one is absent; the constructor only stores what bind found.
 */
package com.pridalia.dps.mobile.sdk;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

/** Binding of zelle_contact_detail: the contact's name, avatar, list of numbers and e-mails, and cancel. */
public final class ContactDetailBinding implements ViewBinding {
    public final LinearLayout rootLayout;
    public final ListView contactList;
    public final Button cancelButton;
    public final ImageView avatar;
    public final TextView nameText;

    public ContactDetailBinding(LinearLayout rootView, ListView contactList, Button cancelButton,
                                ImageView avatar, TextView nameText) {
        this.rootLayout = rootView;
        this.contactList = contactList;
        this.cancelButton = cancelButton;
        this.avatar = avatar;
        this.nameText = nameText;
    }

    public static ContactDetailBinding bind(View rootView) {
        // The order of these ids fixes the indices cast at the return: 0 is the list, 1 the
        // button, 2 the avatar and 3 the name.
        int[] ids = {R.id.rcv_contact_details, R.id.cancel_button, R.id.avatar, R.id.name_text};
        View[] views = new View[ids.length];
        for (int i = 0; i < ids.length; i++) {
            views[i] = ViewBindings.findChildViewById(rootView, ids[i]);
            if (views[i] == null) {
                // Binding stops at the first absent child, with that id's resource name as the
                // message.
                throw new NullPointerException(rootView.getResources().getResourceName(ids[i]));
            }
        }
        return new ContactDetailBinding((LinearLayout) rootView, (ListView) views[0], (Button) views[1],
                (ImageView) views[2], (TextView) views[3]);
    }

    @Override
    public LinearLayout getRoot() {
        return rootLayout;
    }

    public static ContactDetailBinding inflate(LayoutInflater inflater) {
        // With no parent the root stays unattached, and its XML layout params are not applied.
        return bind(inflater.inflate(R.layout.zelle_contact_detail, null, false));
    }
}
