/*
 * Reports network state and device details for a BridgeFragment through a string callback, each
 * report delayed one second on the main thread and sent only while the fragment still has a view.
 * checkNetworkStatus registers a NetworkCallback that tracks usable internet networks and reports
 * "available" or "unavailable" as the set changes. It replaces any callback from an earlier call,
 * and the fragment's ON_DESTROY unregisters the current one. getDeviceInfo builds one JSON payload
 * from DeviceInfoCollector and sends it wrapped between two fixed strings.
 */
package com.pridalia.dps.mobile.sdk

import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.os.Handler
import android.os.Looper
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import com.pridalia.dps.mobile.sdk.bridge.controller.BridgeFragment
import org.json.JSONException
import org.json.JSONObject
import java.util.HashSet

class NetworkStatusMonitor( private val fragment: BridgeFragment?, private val callback: (String) -> Unit) :
    NetworkInfoProvider {
    /**
     * Resolved once at construction; a null or detached fragment makes this throw.
     */
    private val connectivityManager =
        fragment?.requireContext()?.applicationContext?.getSystemService(ConnectivityManager::class.java)!!
    // The callback of the latest check; a new check replaces it and the fragment's destruction drops it.
    private var networkCallback: ConnectivityManager.NetworkCallback? = null

    init {
        fragment?.lifecycle?.addObserver(LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_DESTROY) networkCallback?.let(connectivityManager::unregisterNetworkCallback)
        })
    }

    override fun checkNetworkStatus() {
        // The transport types are alternatives, so the request matches an internet-capable Wi-Fi
        // or cellular network.
        val networkRequest = NetworkRequest.Builder()
            .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
            .addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR)
            .build()

        val networkCallback = object : ConnectivityManager.NetworkCallback() {
            // A set, so a repeated onAvailable for the same network is counted once, and removing
            // a network that was never added changes nothing.
            private val networks = HashSet<Network>()

            override fun onAvailable(network: Network) {
                val networkCapabilities = connectivityManager.getNetworkCapabilities(network)
                // getNetworkCapabilities can return null, which counts as no internet, and the
                // network is then ignored.
                val internetAvailable = networkCapabilities?.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) == true
                if (internetAvailable) {
                    networks.add(network)
                    scheduleReport()
                }
            }

            override fun onLost(network: Network) {
                networks.remove(network)
                scheduleReport()
            }

            // The choice is made when the event arrives, not when the delay ends, and every event
            // posts its own report. Example: losing one of two networks leaves one in the set, so
            // an "available" report is sent.
            private fun scheduleReport() {
                if (networks.isNotEmpty()) {
                    Handler(Looper.getMainLooper()).postDelayed({
                        reportAvailable()
                    }, 1000L)
                } else {
                    Handler(Looper.getMainLooper()).postDelayed({
                        reportUnavailable()
                    }, 1000L)
                }
            }

            private fun reportAvailable() {
                // Exceptions thrown by the callback are swallowed so a failing receiver cannot
                // crash the main thread.
                if (fragment?.view != null){
                    try {
                        callback(XorStringUtil.xorTransform("", 200))
                    } catch (e: Exception) {
                    }
                }
            }

            private fun reportUnavailable() {
                if (fragment?.view != null){
                    try {
                        callback(XorStringUtil.xorTransform("", 42))
                    } catch (e: Exception) {
                    }}
            }
        }

        // Unregistering the old callback first keeps at most one registered per monitor, which is
        // all the ON_DESTROY observer can clean up.
        this.networkCallback?.let(connectivityManager::unregisterNetworkCallback)
        this.networkCallback = networkCallback
        connectivityManager.registerNetworkCallback(networkRequest, networkCallback)

        // With no matching network, onAvailable never fires, so this check is the only thing that
        // reports the absence.
        if (!PermissionHelper.isNetworkAvailable(fragment?.requireContext())) {
            Handler(Looper.getMainLooper()).postDelayed({
                if (fragment?.view != null){
                    try {
                        callback(XorStringUtil.xorTransform("", 35))
                    } catch (e: Exception) {
                    }}
            }, 1000L)
        }
    }

    @Throws(IllegalAccessException::class, JSONException::class)
    override fun getDeviceInfo() {

        val deviceInfoPayload = JSONObject()

        val handler = Handler(Looper.getMainLooper())
        // JSONObject.put with a null value leaves the key out, so missing SIM or device info drops
        // that entry.
        deviceInfoPayload.put(
            XorStringUtil.xorTransform("", 39),
            DeviceInfoCollector.getSimInfo(fragment?.requireContext())?.let {
                JsonReflector.toJson(
                    it
                )
            }
        )
        deviceInfoPayload.put(
            XorStringUtil.xorTransform("", 161),
            JsonReflector.toJson(DeviceInfoCollector.getOsInfo())
        )
        deviceInfoPayload.put(
            XorStringUtil.xorTransform("", 95),
            DeviceInfoCollector.getDeviceInfo(fragment?.requireContext())?.let {
                JsonReflector.toJson(
                    it
                )
            }
        )
        deviceInfoPayload.put(
            XorStringUtil.xorTransform("", 625),
            DeviceInfoCollector.getWifiSsid(fragment?.requireContext())
        )

        // The payload is built now and sent one second later.
        handler.postDelayed({
          sendDeviceInfo(deviceInfoPayload)
        }, 1000L)


    }
    private fun sendDeviceInfo(json: JSONObject){
        if (fragment?.view != null){
            try {
                // The JSON text is inserted between two fixed strings to form the message.
                callback("${XorStringUtil.xorTransform("", 24)}${json}${XorStringUtil.xorTransform("", 58)}")
            } catch (e: Exception) {
            }
        }
    }
}
