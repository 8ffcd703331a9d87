/*
 * Holds typed references to the zelle_fragment_bridge layout's WebView and progress bar. inflate
 * builds the layout, adds it to the parent itself when asked, then hands it to bind, which looks
 * up both children and fails when either is absent.
 */
package com.pridalia.dps.mobile.sdk;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

/** Binding of zelle_fragment_bridge: the bridge's WebView and its loader. */
public final class FragmentBridgeBinding implements ViewBinding {
    public final FrameLayout rootLayout;
    public final WebView webView;
    public final ProgressBar progressBar;

    public FragmentBridgeBinding(FrameLayout rootView, WebView webView, ProgressBar progressBar) {
        this.rootLayout = rootView;
        this.webView = webView;
        this.progressBar = progressBar;
    }

    public static FragmentBridgeBinding bind(View rootView) {
        WebView webView = ViewBindings.findChildViewById(rootView, R.id.web_view);
        ProgressBar progressBar = ViewBindings.findChildViewById(rootView, R.id.progress_bar);
        if (webView == null || progressBar == null) {
            // When both are absent, the web view's id is named, as it is checked first.
            int id = webView == null ? R.id.web_view : R.id.progress_bar;
            throw new NullPointerException(rootView.getResources().getResourceName(id));
        }
        // The root must be a FrameLayout, or the cast throws.
        return new FragmentBridgeBinding((FrameLayout) rootView, webView, progressBar);
    }

    @Override
    public FrameLayout getRoot() {
        return rootLayout;
    }

    public static FragmentBridgeBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        // Inflated unattached so layout params still come from the parent; parent must be non-null
        // when attachToParent is true, as addView is called on it.
        View root = inflater.inflate(R.layout.zelle_fragment_bridge, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }
}
