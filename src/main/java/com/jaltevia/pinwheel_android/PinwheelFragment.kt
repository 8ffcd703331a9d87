/*
 * Hosts a web container built by BridgeUtils.createWebContainer from values that the two factories
 * pack into the fragment arguments, and hides the host's support action bar while its view exists.
 * onViewCreated reads those arguments, fills in defaults for absent ones, and attaches a
 * back-press callback tied to the view lifecycle. For permissions, a caller stores a pending
 * WebKit request or storage callback and launches a launcher; the launcher's result lambda later
 * grants, denies or runs what was stored. The event listener must be set before onViewCreated,
 * because it is handed to the container only then.
 */
package com.jaltevia.pinwheel_android

import android.Manifest
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.PermissionRequest
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import com.jaltevia.pinwheel_android.webview.BackPressCallback
import com.jaltevia.pinwheel_android.webview.BridgeUtils
import java.lang.ref.WeakReference

class PinwheelFragment : Fragment() {
    /**
     * onViewCreated reads this once, so a listener set after that is seen only by
     * getPinwheelEventListener callers, not by the container that is already built.
     */
    private var eventListener: PinwheelEventListener? = null

    // WebKit camera permission
    var pendingPermissionRequest: PermissionRequest? = null
    /**
     * Registered in a property initializer, so registration happens while the fragment is
     * constructed, as the Activity Result API requires. The result grants only video capture to
     * the stored request or denies it, and does nothing if no request is stored.
     */
    val cameraPermissionLauncher =
        registerForActivityResult(ActivityResultContracts.RequestPermission()) { isGranted ->
            if (isGranted) pendingPermissionRequest?.grant(arrayOf(PermissionRequest.RESOURCE_VIDEO_CAPTURE))
            else pendingPermissionRequest?.deny()
        }

    // Android storage permission
    var pendingStorageCallback: (() -> Unit)? = null
    /**
     * If permission is denied, the stored callback is not run and the user sees only a toast.
     */
    val storagePermissionLauncher =
        registerForActivityResult(ActivityResultContracts.RequestPermission()) { isGranted ->
            if (isGranted) {
                pendingStorageCallback?.invoke()
            } else {
                Toast.makeText(
                    requireContext(),
                    "Storage permission denied, unable to complete download.",
                    Toast.LENGTH_SHORT
                ).show()
            }
        }

    fun getPinwheelEventListener(): PinwheelEventListener? {
        return eventListener
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        super.onCreateView(inflater, container, savedInstanceState)
        (requireActivity() as? AppCompatActivity)?.supportActionBar?.hide()
        return inflater.inflate(R.layout.pinwheel_fragment, container, false)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        (requireActivity() as? AppCompatActivity)?.supportActionBar?.show()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        val context = view.context

        // error throws IllegalStateException, so a fragment created without a link token fails as
        // soon as its view is created.
        val linkToken = arguments?.getString("linkToken") ?: error("In order to proceed, you need to provide the Link Token")
        val listener = eventListener
        val sdk = arguments?.getString("sdk") ?: "android"
        val version = arguments?.getString("version") ?: "3.5.2"
        val reactNativeVersion = arguments?.getString("reactNativeVersion")
        // Both factories always store these flags. Bundle.getBoolean returns false for an absent
        // key, so these defaults apply only when arguments is null.
        val handleInsets = arguments?.getBoolean("handleInsets") ?: true
        val useDarkMode = arguments?.getBoolean("useDarkMode") ?: false

        val pinwheelWebContainer = BridgeUtils.createWebContainer(
            context = context,
            linkToken = linkToken,
            eventListener = listener,
            sdk = sdk,
            version = version,
            reactNativeVersion = reactNativeVersion,
            handleInsets = handleInsets,
            handleErrorMessages = true,
            useDarkMode = useDarkMode,
            fragmentRef = WeakReference(this)
        )
        val callback = BackPressCallback(pinwheelWebContainer)
        // The callback is bound to viewLifecycleOwner, so it is removed when the view is
        // destroyed, and a recreated view registers a fresh one.
        requireActivity().onBackPressedDispatcher.addCallback(viewLifecycleOwner, callback)
        (view as ViewGroup).addView(pinwheelWebContainer)
    }

    companion object {
        fun newInstance(linkToken: String, handleInsets: Boolean = true, useDarkMode: Boolean = false): PinwheelFragment {
            val args = Bundle().apply {
                putString("linkToken", linkToken)
                putBoolean("handleInsets", handleInsets)
                putBoolean("useDarkMode", useDarkMode)
            }
            return PinwheelFragment().apply {
                arguments = args
            }
        }

        /**
         * Null options are left out of the bundle, so onViewCreated falls back to its own defaults
         * for them.
         */
        fun newInstanceWithAdvancedOptions(linkToken: String, sdk: String?, version: String?, reactNativeVersion: String? = null, handleInsets: Boolean = true, useDarkMode: Boolean = false): PinwheelFragment {
            val args = Bundle().apply {
                putString("linkToken", linkToken)
                sdk?.let { s -> putString("sdk", s) }
                version?.let { v -> putString("version", v) }
                reactNativeVersion?.let { v -> putString("reactNativeVersion", v) }
                putBoolean("handleInsets", handleInsets)
                putBoolean("useDarkMode", useDarkMode)
            }
            return PinwheelFragment().apply {
                arguments = args
            }
        }
    }

    /**
     * The callback is stored before launching because the result lambda reads it later; a second
     * call before the result arrives replaces the first callback.
     */
    fun requestStoragePermission(callback: () -> Unit) {
        pendingStorageCallback = callback
        storagePermissionLauncher.launch(Manifest.permission.WRITE_EXTERNAL_STORAGE)
    }

    fun requestWebkitCameraPermission(request: PermissionRequest) {
        pendingPermissionRequest = request
        cameraPermissionLauncher.launch(Manifest.permission.CAMERA)
    }

    fun setPinwheelEventListener(eventListener: PinwheelEventListener?) {
        this.eventListener = eventListener
    }
}
