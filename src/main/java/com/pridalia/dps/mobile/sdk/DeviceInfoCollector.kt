/*
 * Reads telephony, build, display and wifi state from Android system services and packs most of it
 * into DeviceProfile objects. The methods hold no state; those taking a context return null at
 * once when it is missing. getDeviceInfo builds its screenSize from getScreenSize, which picks a
 * Display path or a WindowManager path by API level.
 */
package com.pridalia.dps.mobile.sdk

import android.annotation.SuppressLint
import android.content.Context
import android.net.wifi.SupplicantState
import android.net.wifi.WifiInfo
import android.net.wifi.WifiManager
import android.os.Build
import android.telephony.TelephonyManager
import android.text.TextUtils
import android.util.DisplayMetrics
import android.view.WindowManager
import androidx.core.content.ContextCompat

object DeviceInfoCollector {
    fun getSimInfo(context: Context?): DeviceProfile? {
        context ?: return null

        return DeviceProfile().apply {
            // The !! throws if the telephony service cannot be obtained, so the caller gets an
            // exception rather than a null profile.
            val tm = ContextCompat.getSystemService(context, TelephonyManager::class.java)!!

            val networkOperator = tm.simOperator
            if (!TextUtils.isEmpty(networkOperator)) {
                manufacturer = tm.simOperatorName
                // The first three characters are the mcc and the rest the mnc, so "310260" gives
                // mcc "310" and mnc "260"; a null or empty operator leaves both null.
                mcc = networkOperator!!.substring(0, 3)
                mnc = networkOperator.substring(3)
            }
        }
    }

    fun getDeviceInfo(context: Context?): DeviceProfile? {

        context ?: return null

        return DeviceProfile().apply {
            manufacturer = Build.MANUFACTURER
            product = Build.PRODUCT

            // Width (second) is written before height (first) in the joined string.
            screenSize = getScreenSize(context).second.toString() + "" + getScreenSize(context).first.toString()
        }
    }

    @SuppressLint("MissingPermission", "HardwareIds")
    fun getWifiSsid(context: Context?): String? {
        context ?: return null

        var str = ""
        // If the permission check fails or location is off, str is returned unchanged and wifi is
        // never queried.
        if(!PermissionHelper.isPermissionGrantedCompat(context) || !PermissionHelper.isLocationEnabled(context)) return str
        val wifiManager = context.getSystemService(XorStringUtil.xorTransform("", -42)) as WifiManager
        val wifiConnectionInfo: WifiInfo = wifiManager.getConnectionInfo()
        // The SSID is read only once the supplicant has finished associating; otherwise str keeps
        // its starting value.
        if (wifiConnectionInfo.getSupplicantState() == SupplicantState.COMPLETED) {
            str = wifiConnectionInfo.getSSID().replace("", str)
        }
        return str
    }

    // On API 30+ the size is given in dp, below that in pixels.
    @Suppress("DEPRECATION")
    fun getScreenSize(context: Context): ValuePair<Number, Number> {
        return ValuePair<Number, Number>(null, null).apply {
            // This branch yields Float values and the older one Int pixel counts, hence the Number
            // type.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                val display = context.display!!
                val realMetrics = DisplayMetrics()
                display.getRealMetrics(realMetrics)
                val density: Float = context.resources.displayMetrics.density
                // For example, 2400 by 1080 pixels at density 2.75 gives about 872.7 by 392.7.
                first = realMetrics.heightPixels / density
                second = realMetrics.widthPixels / density
                // return@apply leaves only the lambda, so the older path is skipped but the pair
                // is still returned.
                return@apply
            }

            val metrics = DisplayMetrics()
            (context.getSystemService(XorStringUtil.xorTransform("", 24)) as WindowManager).defaultDisplay.getMetrics(metrics)

            first = metrics.heightPixels
            second = metrics.widthPixels
        }
    }

    fun getOsInfo(): DeviceProfile {
        return DeviceProfile().apply {

            // Each VERSION_CODES constant equal to SDK_INT writes its name into manufacturer, so
            // when several match the last one listed wins, and with none it stays null.
            Build.VERSION_CODES::class.java.fields.filter {
                it.getInt(Build.VERSION_CODES::class.java) == Build.VERSION.SDK_INT
            }.forEach {
                manufacturer = it.name
            }

            release = Build.VERSION.RELEASE
        }
    }
}
