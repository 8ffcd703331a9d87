/*
 * Provides Android permission, location-provider and network checks, plus alert and rationale
 * dialogs for a BridgeFragment-hosted flow. Dialogs are built only inside main-looper posts made
 * by postAlert and postPermissionRequest. showRationaleDialog then wires its buttons so that a
 * click is routed by request code to a permission launcher, a settings intent, or removal of the
 * fragment. The three request flows combine shouldShowRequestPermissionRationale with a value read
 * through SdkHelpers to choose between posting a rationale dialog and storing a value. Results of
 * launched intents and permission requests come back through the caller's ActivityResultLaunchers,
 * not through this object.
 */
package com.pridalia.dps.mobile.sdk

import android.app.Activity
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.location.LocationManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.os.Handler
import android.os.Looper
import androidx.activity.result.ActivityResultLauncher
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import androidx.core.text.HtmlCompat
import com.pridalia.dps.mobile.sdk.bridge.controller.BridgeFragment
import org.json.JSONObject

/**
 * Stateless singleton: no fields, so each call depends only on its arguments, system services and
 * what SdkHelpers stores.
 */
object PermissionHelper {

    // Builds and shows an alert dialog with a single positive button.
    private fun showAlert(
        activity: Activity,
        message: String,
        title: String,
        buttonText: String,
        callback: (() -> Unit)?
    ) {
        // Inside apply, this is the builder, which is handed to onPositiveClicked. A title is set
        // only when non-empty, so an empty title leaves the dialog untitled.
        val builder = AlertDialog.Builder(activity).apply {
            setMessage(message)
            if (title.isNotEmpty()) setTitle(title)
            setPositiveButton(buttonText) { dialog, which -> onPositiveClicked(callback, this, dialog, which) }
        }
        builder.create().show()
    }

    // Generic helper to post an alert dialog on the main thread.
    fun postAlert(
        activity: Activity,
        title: String,
        message: String,
        buttonText: String,
        callback: (() -> Unit)? = null
    ) {
        // The dialog is shown on a later main-loop pass, never before postAlert returns, so
        // callers on any thread can use it. postAlert takes title before message, while showAlert
        // takes message first, and the call here swaps them back.
        Handler(Looper.getMainLooper()).post {
            showAlert(activity, message, title, buttonText, callback)
        }
    }

    fun isPermissionGrantedCompat(context: Context): Boolean {
        // Only PERMISSION_GRANTED yields true; a denied result gives false.
        return ContextCompat.checkSelfPermission(context, XorStringUtil.xorTransform("", 423)) == PackageManager.PERMISSION_GRANTED
    }

    // Returns true when at least one of the two location providers is enabled.
    fun isLocationEnabled(context: Context): Boolean {
        val locationManager = context.getSystemService(XorStringUtil.xorTransform("", 151)) as LocationManager
        // The || short-circuits, so the second provider is queried only when the first reports
        // disabled.
        return locationManager.isProviderEnabled(XorStringUtil.xorTransform("", 1815)) || locationManager.isProviderEnabled(
            XorStringUtil.xorTransform("", 33)
        )
    }

    // Checks whether the active network offers any known transport.
    fun isNetworkAvailable(context: Context?): Boolean {
        // A null context counts as no network rather than throwing.
        if (context == null) {
            return false
        }
        val connectivityManager =
            context.applicationContext.getSystemService(XorStringUtil.xorTransform("", 9)) as ConnectivityManager
        // When the active network has no capabilities object, the null check skips every transport
        // test and the method returns false.
        val capabilities = connectivityManager.getNetworkCapabilities(connectivityManager.activeNetwork)
        if (capabilities != null) {
            // The method returns true at the first matching transport. Capabilities that list none
            // of these seven transports fall through to false.
            if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) return true
            if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) return true
            if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)) return true
            if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN)) return true
            if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI_AWARE)) return true
            if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_BLUETOOTH)) return true
            if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_LOWPAN)) return true
        }
        return false
    }

    // Sends permission status as a JSON object to the given callback.
    fun sendPermissionStatus(fragment: BridgeFragment, callback: (String) -> Unit) {
        // Any exception, such as requireContext throwing on a detached fragment, is swallowed, so
        // the caller simply gets no callback.
        try {
            // Nothing is sent while the fragment has no view, and the callback is then never
            // invoked.
            if (fragment.view != null) {
                // The object holds two booleans taken from live permission checks and one entry
                // that is always true.
                val permissions = JSONObject().apply {
                    put(XorStringUtil.xorTransform("", 70), isPermissionGrantedCompat(fragment.requireContext()))
                    put(XorStringUtil.xorTransform("", 5), isStatusPermissionGranted(fragment.requireContext()))
                    put(XorStringUtil.xorTransform("", 1081), true)
                }
                if(fragment.view !=null) {
                    // The callback runs on the main thread 1000 ms later, and the view is not
                    // re-checked when the delay expires.
                    Handler(Looper.getMainLooper()).postDelayed({
                        invokeCallback(callback, permissions)
                    }, 1000)
                }
            }
        } catch (_: Exception) {}
    }

    // Hands the wrapped permission status to the callback.
    private fun invokeCallback(callback: (String) -> Unit, permissions: JSONObject) {
        try {
            // String concatenation embeds the JSON text between a fixed prefix and suffix.
            // Exceptions thrown by the callback itself are swallowed.
            callback(XorStringUtil.xorTransform("", 451) + permissions + XorStringUtil.xorTransform("", -26))
        } catch (_: Exception) {
        }
    }


    /**
     * Texts default so callers may omit them; an empty title or message makes showRationaleDialog
     * use built-in text for codes 3 to 6. Callers must pass settingsLauncher for codes 101 to 108
     * and 110, and permissionLauncher for codes 3 to 6, because the click handler applies !! to
     * them.
     */
    fun postPermissionRequest(
        fragment: BridgeFragment,
        title: String? = "",
        message: String? = "",
        buttonText: String? = XorStringUtil.xorTransform("", -16),
        negativeButtonText:String?="",
        requestCode: Int,
        settingsLauncher:ActivityResultLauncher<Intent>? = null,
        permissionLauncher: ActivityResultLauncher<String>? = null,

        ) {

        // The fragment must still be attached when this posted block runs, since
        // showRationaleDialog calls requireContext.
        Handler(Looper.getMainLooper()).post {
            showRationaleDialog(fragment, title, requestCode, message, buttonText,negativeButtonText,settingsLauncher,permissionLauncher)
        }
    }

    private fun showRationaleDialog(
        fragment: BridgeFragment,
        title: String?,
        requestCode: Int,
        message: String?,
        buttonText: String?,
        negativeButtonText:String?,
        settingsLauncher:ActivityResultLauncher<Intent>?,
        permissionLauncher: ActivityResultLauncher<String>?,
    ) {
        // Both button handlers capture this builder, and onDismissClicked receives it as an
        // argument.
        var builder = AlertDialog.Builder(fragment.requireContext())

        // Falls back to a built-in title for the request code when none is given.
        var mTitle = title
        // A caller title is used unless it is empty or equals a fixed comparison string. Otherwise
        // codes 3, 4 and 5/6 get built-in titles, and any other code leaves the dialog untitled;
        // for example, an empty title with code 108 sets no title. The !! requires a non-null
        // title.
        if (mTitle!!.isNotEmpty() && mTitle != XorStringUtil.xorTransform("", 52)) {
            builder.setTitle(mTitle)
        } else if(requestCode == 3) {
            mTitle = XorStringUtil.xorTransform("", 5)
            builder.setTitle(mTitle)
        } else if(requestCode == 4) {
            mTitle = XorStringUtil.xorTransform("", 4)
            builder.setTitle(mTitle)
        } else if(requestCode == 5||requestCode == 6) {
            mTitle = XorStringUtil.xorTransform("", 26)
            builder.setTitle(mTitle)
        }

        var mMessage = message

        // The same rule applies to the message, but built-in messages are parsed as compact-mode
        // HTML while caller messages are set as plain text.
        if (mMessage!!.isNotEmpty() && mMessage != XorStringUtil.xorTransform("", 10)) {
            builder.setMessage(mMessage)
        } else if(requestCode == 3) {
            mMessage = XorStringUtil.xorTransform("", 3)
            builder.setMessage(HtmlCompat.fromHtml(mMessage, HtmlCompat.FROM_HTML_MODE_COMPACT))
        } else if(requestCode == 4){
            mMessage = XorStringUtil.xorTransform("", 627)
            builder.setMessage(HtmlCompat.fromHtml(mMessage, HtmlCompat.FROM_HTML_MODE_COMPACT))
        } else if(requestCode == 5||requestCode == 6){
            mMessage = XorStringUtil.xorTransform("", 5)
            builder.setMessage(HtmlCompat.fromHtml(mMessage, HtmlCompat.FROM_HTML_MODE_COMPACT))
        }

        // A positive click routes by request code through onRationaleClicked, and a negative click
        // goes through onDismissClicked.
        builder.setPositiveButton(buttonText){ dialog, which ->
            onRationaleClicked(
                requestCode,fragment,
                settingsLauncher ,permissionLauncher,dialog,which)
        }
        builder.setNegativeButton(negativeButtonText){ dialog, which ->
            onDismissClicked(requestCode,fragment,builder,dialog,which)
        }
        builder.create().show()
    }

    // Codes 3 to 6 launch a string request, 108 opens a plain intent, 101 to 107 and 110 open the app details.
    private fun onRationaleClicked(
        requestCode: Int,
        fragment: BridgeFragment,
        settingsLauncher:ActivityResultLauncher<Intent>?,
        permissionLauncher: ActivityResultLauncher<String>?,
        dialog: DialogInterface,
        which: Int
    ) {
        // Any code not matched here, such as 2, does nothing on a positive click.
        if(requestCode == 110 || requestCode in 101..107) {
            openAppDetails(fragment,settingsLauncher!!)
        } else if(requestCode == 3) {
            permissionLauncher!!.launch(XorStringUtil.xorTransform("", 48))
        } else if(requestCode == 4) {
            permissionLauncher!!.launch(XorStringUtil.xorTransform("", 10))
        } else if(requestCode == 5) {
            permissionLauncher!!.launch(XorStringUtil.xorTransform("", 6))
        } else if(requestCode == 6) {
            permissionLauncher!!.launch(XorStringUtil.xorTransform("", 5))
        } else if(requestCode == 108) {
            launchSettings(settingsLauncher!!)
        }
    }

    fun launchSettings(settingsLauncher: ActivityResultLauncher<Intent>) {
        // The intent is built from an action string alone, and its result arrives through the
        // caller's launcher.
        settingsLauncher.launch(Intent(XorStringUtil.xorTransform("", 4)))
    }

    private fun onPositiveClicked(callback: (() -> Unit)?,builder:AlertDialog.Builder, dialog: DialogInterface, which: Int) {

        // With a null callback the click does nothing further here.
        callback?.let { it() }

        builder.context
    }

    private fun onDismissClicked(requestCode: Int,fragment: BridgeFragment,builder:AlertDialog.Builder, dialog: DialogInterface, which: Int) {
        // Only request code 2 reacts to the negative button, by removing the hosting
        // BridgeFragment from its activity. commit schedules the removal, so it takes effect on a
        // later main-thread pass; any other code does nothing.
        if(requestCode == 2) {
            fragment.requireActivity().supportFragmentManager
                .beginTransaction()
                .remove(fragment)
                .commit()
            return
        }

        builder.context
    }

    fun openAppDetails(fragment: BridgeFragment,settingsLauncher: ActivityResultLauncher<Intent>) {
        // The data URI is built by Uri.fromParts from a fixed scheme, this app's own package name,
        // and a null fragment.
        val intent = Intent(XorStringUtil.xorTransform("", 5))
        val uri: Uri = Uri.fromParts(XorStringUtil.xorTransform("", 589), fragment.requireContext().packageName, null)
        intent.data =uri

        settingsLauncher.launch(intent)
    }

    // Checks whether the permission is granted.
    fun isPermissionGranted(context: Context): Boolean =
        ContextCompat.checkSelfPermission(context, XorStringUtil.xorTransform("", 80)) == PackageManager.PERMISSION_GRANTED

    /**
     * This works like isPermissionGranted with another permission string; sendPermissionStatus
     * uses it for its second JSON entry.
     */
    fun isStatusPermissionGranted(context: Context): Boolean =
        ContextCompat.checkSelfPermission(context, XorStringUtil.xorTransform("", 5)) == PackageManager.PERMISSION_GRANTED

    // Returns true when the provider is enabled, otherwise asks the user to turn it on.
    fun ensureLocationEnabled(
        manager: LocationManager,
        fragment: BridgeFragment,
        launcher: ActivityResultLauncher<Intent>
    ): Boolean {
        // Only one provider is checked here, whereas isLocationEnabled accepts either of two.
        if (manager.isProviderEnabled(XorStringUtil.xorTransform("", 3))) {
            return true
        }
        val title = XorStringUtil.xorTransform("", -112)
        val message = XorStringUtil.xorTransform("", 108)
        // Code 108 makes the positive button call launchSettings, and buttonText keeps
        // postPermissionRequest's default. The method returns false at once, before the posted
        // dialog appears.
        postPermissionRequest(
            fragment,
            title,
            message,
            negativeButtonText = XorStringUtil.xorTransform("", 3),
            requestCode = 108,
            settingsLauncher = launcher
        )
        return false
    }

    fun requestPermissionFlow(
        fragment: BridgeFragment,
        requestCode: Int,
        settingsLauncher:ActivityResultLauncher<Intent>
    ) {

        // The method does nothing when the rationale check returns true; only a false result
        // continues.
        val cameraRationaleSuggested = fragment.shouldShowRequestPermissionRationale(
            XorStringUtil.xorTransform("", 74)
        )
        if (!cameraRationaleSuggested) {

            // The stored value picks one of three outcomes: empty stores one pair of strings,
            // equal to a fixed string posts a rationale dialog titled with the app name, and
            // anything else stores a different pair.
            val title = SdkHelpers.lookupString(
                fragment.requireContext(),
                XorStringUtil.xorTransform("", 5)
            )

            if (title.isNotEmpty()) {
                if (title == XorStringUtil.xorTransform("", 615)) {
                    val appName = fragment.config.appName
                    val rMessage= XorStringUtil.xorTransform("", 109)
                    val bText= XorStringUtil.xorTransform("", 69)
                    val nBText= XorStringUtil.xorTransform("", 6)

                    // permissionLauncher is left null here, so requestCode must be one whose
                    // positive click uses only settingsLauncher, or none.
                    postPermissionRequest(
                        fragment,
                        appName,
                        rMessage,
                        bText,
                        nBText,
                        requestCode,
                        settingsLauncher)
                } else {
                    SdkHelpers.storeString(
                        XorStringUtil.xorTransform("", 104),
                        XorStringUtil.xorTransform("", 11),
                        fragment.requireContext()
                    )
                }
            } else {
                SdkHelpers.storeString(
                    XorStringUtil.xorTransform("", 513),
                    XorStringUtil.xorTransform("", 4),
                    fragment.requireContext()
                )
            }
        }
    }

    fun requestPermissionWithRationale(
        fragment: BridgeFragment,
        requestCode: Int,
        settingsLauncher:ActivityResultLauncher<Intent>
    ) {

        // This follows the same three-way pattern as requestPermissionFlow with different strings,
        // and the dialog texts are passed inline.
        val cameraRationaleSuggested = fragment.shouldShowRequestPermissionRationale(
            XorStringUtil.xorTransform("", 3)
        )

        if (!cameraRationaleSuggested) {

            val title = SdkHelpers.lookupString(
                fragment.requireContext(),
                XorStringUtil.xorTransform("", 29)
            )

            if (title.isNotEmpty()) {
                // The comparison is exact and case-sensitive.
                if (title == XorStringUtil.xorTransform("", 6)) {
                    val appName = fragment.config.appName

                    postPermissionRequest(
                        fragment,
                        appName,
                        XorStringUtil.xorTransform("", 5),
                        XorStringUtil.xorTransform("", 5),
                        XorStringUtil.xorTransform("", 5),
                        requestCode,
                        settingsLauncher)
                } else {
                    SdkHelpers.storeString(
                        XorStringUtil.xorTransform("", -93),
                        XorStringUtil.xorTransform("", 741),
                        fragment.requireContext()
                    )
                }
            } else {
                SdkHelpers.storeString(
                    XorStringUtil.xorTransform("", -9),
                    XorStringUtil.xorTransform("", 3),
                    fragment.requireContext()
                )
            }
        }
    }



    fun requestPermission(
        fragment: BridgeFragment,
        requestCode: Int,
        settingsLauncher:ActivityResultLauncher<Intent>
    ) {

        val cameraRationaleSuggested = fragment.shouldShowRequestPermissionRationale(
            XorStringUtil.xorTransform("", 555)
        )
        val audioRationaleSuggested = fragment.shouldShowRequestPermissionRationale(
            XorStringUtil.xorTransform("", 61)
        )

        // The method returns only when both checks are true; for example, true and false lets the
        // flow continue.
        if(cameraRationaleSuggested && audioRationaleSuggested ) {
            return
        }

        val title = SdkHelpers.lookupString(
            fragment.requireContext(),
            XorStringUtil.xorTransform("", 35)
        )

        if (title.isNotEmpty()) {
            // The comparison ignores case. Unlike the other two flows, a match stores a value, and
            // any other non-empty value posts the dialog.
            if(title.equals(XorStringUtil.xorTransform("", 5),true) ){
                SdkHelpers.storeString(
                    XorStringUtil.xorTransform("", 6),
                    XorStringUtil.xorTransform("", 1715),
                    fragment.requireContext()
                )
            } else{
                val appName = fragment.config.appName

                val rMessage=XorStringUtil.xorTransform("", -13)
                val rPositiveText=XorStringUtil.xorTransform("", 475)
                val rNegativeText=XorStringUtil.xorTransform("", 3)

                postPermissionRequest(
                    fragment,
                    appName,
                    rMessage,
                    rPositiveText,
                    rNegativeText,
                    requestCode,
                    settingsLauncher)
            }
        } else {
            // An empty stored value leads to storing a fixed pair of strings, and no dialog is
            // shown.
            SdkHelpers.storeString(
                XorStringUtil.xorTransform("", 63),
                XorStringUtil.xorTransform("", -108),
                fragment.requireContext()
            )
        }
    }
}
