/*
 * Exposes getLocation to the page's JavaScript. Each call checks the permission, then that
 * location is on, then reads the GPS last known fix and falls back to the network one. Both
 * launchers are registered at construction, which the activity-result API only allows early in the
 * fragment's life, and both re-enter getLocation, so a granted permission or enabled setting
 * resumes the same path.
 */
package com.pridalia.dps.mobile.sdk

import android.location.LocationManager
import android.os.Handler
import android.os.Looper
import android.webkit.JavascriptInterface
import androidx.activity.result.contract.ActivityResultContracts
import com.pridalia.dps.mobile.sdk.bridge.controller.BridgeFragment
import org.json.JSONObject

/** Sends the device's last known location to the page, asking for the permission and the provider first. */
class LocationHandler(
    private val fragment: BridgeFragment,
    private val callback: (String) -> Unit
) : LocationApi {
    private val permissionLauncher =
        fragment.registerForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
            if (granted) getLocation() else PermissionHelper.sendPermissionStatus(fragment, callback)
        }
    private val settingsLauncher =
        fragment.registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
            // Coming back from settings retries only if location is now on; otherwise nothing is
            // sent.
            if (PermissionHelper.isLocationEnabled(fragment.requireContext())) getLocation()
        }

    @JavascriptInterface
    override fun getLocation() {
        val context = fragment.requireContext()
        if (!PermissionHelper.isPermissionGrantedCompat(context)) {
            // Returns at once; the permission launcher's result resumes the work.
            PermissionHelper.postPermissionRequest(fragment, requestCode = 5, permissionLauncher = permissionLauncher)
            return
        }
        val manager = context.getSystemService(LocationManager::class.java)!!
        // A false result ends this call; the settings launcher is passed on so returning can
        // retry.
        if (!PermissionHelper.ensureLocationEnabled(manager, fragment, settingsLauncher)) return
        val location = manager.getLastKnownLocation(LocationManager.GPS_PROVIDER)
            ?: manager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER)
        val json = JSONObject()
        // With no fix from either provider the page receives an empty JSON object.
        if (location != null) json.put("latitude", location.latitude).put("longitude", location.longitude)
        Handler(Looper.getMainLooper()).post {
            if (fragment.view != null) callback(json.toString())
        }
    }
}
