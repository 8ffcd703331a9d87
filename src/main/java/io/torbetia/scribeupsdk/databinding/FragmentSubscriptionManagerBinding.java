/*
 * Binds the subscription-manager layout to typed fields for its close button, header, refresh
 * button, title text and web view. Both inflate overloads inflate that layout and pass the root to
 * bind. bind looks up each child by id and returns the binding, or throws naming the first id it
 * could not find.
 */
package io.torbetia.scribeupsdk.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import io.torbetia.scribeupsdk.R;

public final class FragmentSubscriptionManagerBinding implements ViewBinding {
    /**
     * This is a plain Button, unlike the ImageButton refresh button. The layout's view with this
     * id must be a Button.
     */
    public final Button closeButton;
    public final ConstraintLayout fragmentSubscriptionManager;
    public final ConstraintLayout header;
    /**
     * Holds the same object as fragmentSubscriptionManager, because bind passes the cast root into
     * both slots.
     */
    private final ConstraintLayout rootView;
    public final ImageButton refreshButton;
    public final TextView titleTextView;
    public final WebView webView;

    private FragmentSubscriptionManagerBinding(ConstraintLayout rootView, Button closeButton, ConstraintLayout fragmentSubscriptionManager, ConstraintLayout header, ImageButton refreshButton, TextView titleTextView, WebView webView) {
        this.rootView = rootView;
        this.closeButton = closeButton;
        this.fragmentSubscriptionManager = fragmentSubscriptionManager;
        this.header = header;
        this.refreshButton = refreshButton;
        this.titleTextView = titleTextView;
        this.webView = webView;
    }

    @Override
    public ConstraintLayout getRoot() {
        return this.rootView;
    }

    public static FragmentSubscriptionManagerBinding inflate(LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    public static FragmentSubscriptionManagerBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        // Inflates without attaching so the layout's own root is returned, while parent still
        // supplies matching layout params.
        View root = inflater.inflate(R.layout.fragment_subscription_manager, parent, false);
        if (attachToParent) {
            // A null parent with attachToParent true throws here.
            parent.addView(root);
        }
        return bind(root);
    }

    public static FragmentSubscriptionManagerBinding bind(View rootView) {
        // viewId is set before each lookup, so when a lookup returns null it still holds the id
        // that was missing.
        int viewId = R.id.closeButton;
        Button closeButton = ViewBindings.findChildViewById(rootView, viewId);
        if (closeButton != null) {
            // The inflated root must itself be a ConstraintLayout, or this cast throws.
            ConstraintLayout fragmentSubscriptionManager = (ConstraintLayout) rootView;
            viewId = R.id.header;
            ConstraintLayout header = ViewBindings.findChildViewById(rootView, viewId);
            if (header != null) {
                viewId = R.id.refreshButton;
                ImageButton refreshButton = ViewBindings.findChildViewById(rootView, viewId);
                if (refreshButton != null) {
                    viewId = R.id.titleTextView;
                    TextView titleTextView = ViewBindings.findChildViewById(rootView, viewId);
                    if (titleTextView != null) {
                        viewId = R.id.webView;
                        WebView webView = ViewBindings.findChildViewById(rootView, viewId);
                        if (webView != null) {
                            return new FragmentSubscriptionManagerBinding(fragmentSubscriptionManager, closeButton, fragmentSubscriptionManager, header, refreshButton, titleTextView, webView);
                        }
                    }
                }
            }
        }
        // Reached only when a lookup returned null. getResourceName turns the numeric id into its
        // full resource name for the message.
        String missingId = rootView.getResources().getResourceName(viewId);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
