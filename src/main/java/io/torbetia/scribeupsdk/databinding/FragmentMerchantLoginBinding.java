/*
 * Wraps the merchant-login layout so callers reach its close button, header, refresh button, title
 * text and web view through typed fields. Both inflate overloads build the view tree and pass it
 * to bind, which looks up each child by id and returns the binding, or throws naming the first id
 * it could not find.
 */
package io.torbetia.scribeupsdk.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import io.torbetia.scribeupsdk.R;

public final class FragmentMerchantLoginBinding implements ViewBinding {
    public final ImageButton closeButton;
    public final ConstraintLayout fragmentMerchantLogin;
    public final ConstraintLayout header;
    /**
     * Holds the same object as fragmentMerchantLogin, because bind passes the cast root into both
     * slots.
     */
    private final ConstraintLayout rootView;
    public final ImageButton refreshButton;
    public final TextView titleTextView;
    public final WebView webView;

    private FragmentMerchantLoginBinding(ConstraintLayout rootView, ImageButton closeButton, ConstraintLayout fragmentMerchantLogin, ConstraintLayout header, ImageButton refreshButton, TextView titleTextView, WebView webView) {
        this.rootView = rootView;
        this.closeButton = closeButton;
        this.fragmentMerchantLogin = fragmentMerchantLogin;
        this.header = header;
        this.refreshButton = refreshButton;
        this.titleTextView = titleTextView;
        this.webView = webView;
    }

    @Override
    public ConstraintLayout getRoot() {
        return this.rootView;
    }

    public static FragmentMerchantLoginBinding inflate(LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    public static FragmentMerchantLoginBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        // attachToRoot is false so the layout's own root comes back rather than the parent. The
        // parent is still passed so the root gets layout params that fit it.
        View root = inflater.inflate(R.layout.fragment_merchant_login, parent, false);
        if (attachToParent) {
            // A null parent with attachToParent true throws here.
            parent.addView(root);
        }
        return bind(root);
    }

    public static FragmentMerchantLoginBinding bind(View rootView) {
        // viewId is set before each lookup, so after a failed lookup it still holds the missing id
        // for the message below.
        int viewId = R.id.closeButton;
        ImageButton closeButton = ViewBindings.findChildViewById(rootView, viewId);
        if (closeButton != null) {
            // The inflated root must itself be a ConstraintLayout, or this cast throws.
            ConstraintLayout fragmentMerchantLogin = (ConstraintLayout) rootView;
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
                            return new FragmentMerchantLoginBinding(fragmentMerchantLogin, closeButton, fragmentMerchantLogin, header, refreshButton, titleTextView, webView);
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
