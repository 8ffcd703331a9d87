/*
 * Holds typed references to the views of the QR-scanning screen layout: a decorated barcode
 * scanner, cancel and flash buttons, a camera-rotate image and the root ConstraintLayout. The
 * inflate methods build the view tree and pass it to bind, which finds each child by id once, so
 * callers reach them through final fields instead of repeated lookups.
 */
package com.pridalia.dps.mobile.sdk;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.journeyapps.barcodescanner.DecoratedBarcodeView;

public final class ActivityScanQrBinding implements ViewBinding {
    public final ConstraintLayout rootLayout;
    public final DecoratedBarcodeView barcodeScanner;
    public final Button btnCancel;
    public final Button btnFlash;
    public final ImageView rotateCamera;
    /**
     * Refers to the same object as rootLayout, because bind casts the root view for both.
     */
    public final ConstraintLayout containerLayout;

    public ActivityScanQrBinding(ConstraintLayout rootView,
                                 DecoratedBarcodeView barcodeScanner, Button btnCancel, Button btnFlash, ImageView rotateCamera,
                                 ConstraintLayout containerLayout) {
        this.rootLayout = rootView;
        this.barcodeScanner = barcodeScanner;
        this.btnCancel = btnCancel;
        this.btnFlash = btnFlash;
        this.rotateCamera = rotateCamera;
        this.containerLayout = containerLayout;
    }

    /**
     * Children are looked up in a fixed order, and the first missing one breaks out of the
     * labelled block. Since id was assigned just before that lookup, the thrown
     * NullPointerException's message ends with that view's resource name. The root view must be a
     * ConstraintLayout, or the casts throw ClassCastException.
     */
    public static ActivityScanQrBinding bind(View rootView) {
        int id;
        missingId:
        {
            id = R.id.barcode_scanner;
            DecoratedBarcodeView barcodeScanner = ViewBindings.findChildViewById(rootView, id);
            if (barcodeScanner == null) {
                break missingId;
            }

            id = R.id.btn_cancel;
            Button btnCancel = ViewBindings.findChildViewById(rootView, id);
            if (btnCancel == null) {
                break missingId;
            }

            id = R.id.btn_flash;
            Button btnFlash = ViewBindings.findChildViewById(rootView, id);
            if (btnFlash == null) {
                break missingId;
            }

            id = R.id.rotate_camera;
            ImageView rotateCamera = ViewBindings.findChildViewById(rootView, id);
            if (rotateCamera == null) {
                break missingId;
            }

            ConstraintLayout containerLayout = (ConstraintLayout) rootView;

            return new ActivityScanQrBinding((ConstraintLayout) rootView, barcodeScanner, btnCancel,
                    btnFlash, rotateCamera, containerLayout);
        }
        String resourceName = rootView.getResources().getResourceName(id);
        int i = XorStringUtil.randomValue();
        String s = i * 2 % i == 0 ? "" : XorStringUtil.xorTransform("", 68);
        throw new NullPointerException(XorStringUtil.xorTransform(s, 693).concat(resourceName));

    }

    @Override
    public ConstraintLayout getRoot() {
        return rootLayout;
    }

    /**
     * Uses no parent, so the root gets no container layout params and is not attached.
     */
    public static ActivityScanQrBinding inflate(LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    /**
     * Always inflates unattached, so parent only supplies layout params, then adds the root to
     * parent itself when attachToParent is true; parent must be non-null in that case.
     */
    public static ActivityScanQrBinding inflate(LayoutInflater inflater,
                                                ViewGroup parent, boolean attachToParent) {
        View root = inflater.inflate(R.layout.zelle_activity_scan_qr, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }
}
