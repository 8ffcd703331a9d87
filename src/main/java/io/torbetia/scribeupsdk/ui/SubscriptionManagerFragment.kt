/*
 * Fragment hosting the subscription page. onCreateView inflates the binding, onViewCreated wires
 * the buttons, Back and the WebView, and onDestroyView destroys the WebView and drops the binding;
 * only between those is binding usable. Every result leaves through finish, which passes it to
 * SubscriptionManager.instance and pops the top back stack entry, so the fragment must have been
 * added with a back stack transaction for the pop to remove it.
 */
package io.torbetia.scribeupsdk.ui

import android.annotation.SuppressLint
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.JavascriptInterface
import android.webkit.WebViewClient

import androidx.activity.addCallback
import androidx.fragment.app.Fragment

import io.torbetia.scribeupsdk.SubscriptionManager
import io.torbetia.scribeupsdk.data.models.SubscriptionManagerError
import io.torbetia.scribeupsdk.databinding.FragmentSubscriptionManagerBinding
import io.torbetia.scribeupsdk.util.TorbeTiaLog

import org.json.JSONObject

/**
 * The subscription manager screen: a header with productName as its title, a close and a refresh
 * button, and the page at url in a WebView. The page talks to the app through the JavaScript
 * interface "Android": postMessage('{"type":"event","data":{...}}') reaches the listener as an
 * event, postMessage('{"type":"exit","data":{...},"error":{"code":1,"message":"..."}}') as the
 * exit result and ends the screen. The close button and Back end it as a force close (code 9999).
 */
class SubscriptionManagerFragment : Fragment() {

    private var _binding: FragmentSubscriptionManagerBinding? = null
    /**
     * Throws outside the view's life; code that may run after onDestroyView must read _binding.
     */
    private val binding get() = _binding!!

    /**
     * Moves page messages from the WebView's bridge thread onto the main thread.
     */
    private val mainHandler = Handler(Looper.getMainLooper())

    companion object {
        // Public, so host code can compare onExit's error code with it.
        const val FORCE_CLOSE_CODE = 9999
        private const val ARG_URL = "url"
        private const val ARG_PRODUCT_NAME = "productName"

        // Arguments go in a Bundle so they survive recreation, when only the no-argument
        // constructor is used.
        fun newInstance(url: String, productName: String) = SubscriptionManagerFragment().apply {
            arguments = Bundle().apply {
                putString(ARG_URL, url)
                putString(ARG_PRODUCT_NAME, productName)
            }
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        _binding = FragmentSubscriptionManagerBinding.inflate(inflater, container, false)
        return binding.root
    }

    @SuppressLint("SetJavaScriptEnabled")
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Throws unless the fragment was built through newInstance or given arguments otherwise.
        val args = requireArguments()
        binding.titleTextView.text = args.getString(ARG_PRODUCT_NAME)
        val forceClose = { finish(SubscriptionManagerError(FORCE_CLOSE_CODE, "Closed by the user"), null) }
        binding.closeButton.setOnClickListener { forceClose() }
        // Back closes the screen as the close button does, while its view lives.
        requireActivity().onBackPressedDispatcher.addCallback(viewLifecycleOwner) { forceClose() }
        binding.refreshButton.setOnClickListener { binding.webView.reload() }
        binding.webView.apply {
            settings.javaScriptEnabled = true
            settings.domStorageEnabled = true
            // A plain WebViewClient keeps link navigation inside this WebView rather than opening
            // a browser.
            webViewClient = WebViewClient()
            // Added before loadUrl, since an interface only appears on pages loaded after it is
            // added.
            addJavascriptInterface(Bridge(), "Android")
            loadUrl(args.getString(ARG_URL) ?: "")
        }
    }

    override fun onDestroyView() {
        // The WebView is destroyed while binding still points at it, then the reference is cleared
        // so the old view can be collected.
        _binding?.webView?.destroy()
        _binding = null
        super.onDestroyView()
    }

    private fun finish(error: SubscriptionManagerError?, data: Any?) {
        // Does nothing once the fragment is detached, so a message handled after removal delivers
        // no result.
        if (!isAdded) return
        SubscriptionManager.instance.deliverResult(error, data)
        // popBackStack is asynchronous, so the fragment is removed after this returns.
        parentFragmentManager.popBackStack()
    }

    /** The page's side: its calls come on a background thread and are handled on the main one. */
    private inner class Bridge {
        @JavascriptInterface
        fun postMessage(message: String) {
            // Posting keeps parsing and delivery on the main thread, in the order messages
            // arrived.
            mainHandler.post {
                try {
                    val json = JSONObject(message)
                    // data may be any JSON value; opt gives null when it is missing.
                    val data = json.opt("data")
                    // An unknown or missing type is ignored without logging.
                    when (json.optString("type")) {
                        "event" -> SubscriptionManager.instance.deliverEvent(data)
                        "exit" -> finish(
                            json.optJSONObject("error")?.let {
                                // A missing code becomes 0; an exit with no error object reaches
                                // the listener with a null error.
                                SubscriptionManagerError(it.optInt("code"), it.optString("message"))
                            },
                            data
                        )
                    }
                } catch (e: Exception) {
                    // Any exception from parsing or delivery is logged and not rethrown, so one
                    // bad message cannot crash the app.
                    TorbeTiaLog.logException(e, "Invalid message from the page", mapOf("evt_id" to "SUB_140_a"))
                }
            }
        }
    }
}
