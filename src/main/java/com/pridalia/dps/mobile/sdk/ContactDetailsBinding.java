/*
 * Holds typed references to the views of one contact-details row layout: message and call images,
 * area and mobile text views, and the root ConstraintLayout. inflate builds the view tree and
 * hands it to bind, which resolves every child by id up front so callers use the final fields.
 */
package com.pridalia.dps.mobile.sdk;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

public final class ContactDetailsBinding implements ViewBinding {
    public final ConstraintLayout rootLayout;
    public final ImageView imageMessage;
    public final ImageView imgCall;
    public final TextView tvArea;
    public final TextView tvMobile;

    public ContactDetailsBinding(ConstraintLayout rootView, ImageView imageMessage,
                                 ImageView imgCall, TextView tvArea, TextView tvMobile) {
        this.rootLayout = rootView;
        this.imageMessage = imageMessage;
        this.imgCall = imgCall;
        this.tvArea = tvArea;
        this.tvMobile = tvMobile;
    }

    /**
     * Each lookup sets id first, so when a child is missing, the break leaves id naming that view,
     * and the NullPointerException message ends with its resource name; later lookups are skipped.
     * The root is cast to ConstraintLayout without a check, so any other root type throws
     * ClassCastException.
     */
    public static ContactDetailsBinding bind(View rootView) {
        int id;
        missingId:
        {
            id = R.id.image_message;
            ImageView imageMessage = ViewBindings.findChildViewById(rootView, id);
            if (imageMessage == null) {
                break missingId;
            }

            id = R.id.img_call;
            ImageView imgCall = ViewBindings.findChildViewById(rootView, id);
            if (imgCall == null) {
                break missingId;
            }

            id = R.id.tv_area;
            TextView tvArea = ViewBindings.findChildViewById(rootView, id);
            if (tvArea == null) {
                break missingId;
            }

            id = R.id.tv_mobile;
            TextView tvMobile = ViewBindings.findChildViewById(rootView, id);
            if (tvMobile == null) {
                break missingId;
            }

            return new ContactDetailsBinding((ConstraintLayout) rootView, imageMessage, imgCall, tvArea,
                    tvMobile);
        }
        String resourceName = rootView.getResources().getResourceName(id);
        int i = XorStringUtil.randomValue();

        String xorValue;
        if (i * 2 % i == 0) {
            xorValue = "";
        } else {
            xorValue = XorStringUtil.xorTransform("", 25);

        }
        throw new NullPointerException(XorStringUtil.xorTransform(xorValue, 6).concat(resourceName));

    }

    @Override
    public ConstraintLayout getRoot() {
        return rootLayout;
    }

    /**
     * Inflates without a parent, leaving the root detached and without container layout params.
     */
    public static ContactDetailsBinding inflate(LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    /**
     * Inflates with attachToParent false so parent only provides layout params, then calls addView
     * itself when asked; with attachToParent true, parent must not be null.
     */
    public static ContactDetailsBinding inflate(LayoutInflater inflater,
                                                ViewGroup parent, boolean attachToParent) {
        View root = inflater.inflate(R.layout.zelle_adapter_contact_details, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }
}
