package com.pridalia.dps.mobile.sdk

import android.content.Context
import android.os.Build
import org.json.JSONObject

object EventPayloadBuilder {

    /**
     * Builds the JSON payload for an event. Does nothing for a null context
     * and silently ignores errors while building.
     *
     * @param context          Context passed to the device and permission lookups.
     * @param startDate        Start time passed to the duration calculation.
     * @param event            Event value stored in the event data.
     * @param debug            Selects the flag value stored in the event data.
     * @param ftn              Selects the flag value stored in the user details.
     * @param exceptionMessage Message stored in the user details.
     * @param failure          When true, device data is added to the payload.
     */
    fun buildPayload(
        context: Context?,
        startDate: String,
        event: String,
        debug: Boolean,
        ftn: Boolean,
        exceptionMessage: String,
        failure: Boolean? = false
    ) {
        try{
            if(context != null){
                val payload = JSONObject()
                val eventData = JSONObject()
                var seed = XorStringUtil.randomValue()
                eventData.put(XorStringUtil.xorTransform(if (seed * 4 % seed != 0) XorStringUtil.xorTransform("", 103) else "", 3), SessionState.sessionId)
                seed = XorStringUtil.randomValue()
                eventData.put(XorStringUtil.xorTransform(if (seed * 4 % seed != 0) XorStringUtil.xorTransform("", 102) else "", -67), DateCalculator.formatNow())
                seed = XorStringUtil.randomValue()
                eventData.put(XorStringUtil.xorTransform(if (seed * 2 % seed == 0) "" else XorStringUtil.xorTransform("", 43), 3), DateCalculator.calculateDuration(DateCalculator.formatNow(), startDate).endDate)
                seed = XorStringUtil.randomValue()
                eventData.put(XorStringUtil.xorTransform(if (seed * 5 % seed == 0) "" else XorStringUtil.xorTransform("", 7), 1269), event)
                seed = XorStringUtil.randomValue()
                eventData.put(XorStringUtil.xorTransform(if (seed * 3 % seed == 0) "" else XorStringUtil.xorTransform("", 110), 6), if (debug) {
                    seed = XorStringUtil.randomValue()
                    XorStringUtil.xorTransform(if (seed * 3 % seed != 0) XorStringUtil.xorTransform("", 14) else "", 2491)
                } else {
                    seed = XorStringUtil.randomValue()
                    XorStringUtil.xorTransform(if (seed * 2 % seed == 0) "" else XorStringUtil.xorTransform("", 111), 33)
                })

                if (failure == true){
                    val deviceData = JSONObject()
                    seed = XorStringUtil.randomValue()
                    deviceData.put(XorStringUtil.xorTransform(if (seed * 2 % seed == 0) "" else XorStringUtil.xorTransform("", 62), 4), SessionState.viewWidth.toString() + "" + SessionState.viewHeight)
                    seed = XorStringUtil.randomValue()
                    deviceData.put(XorStringUtil.xorTransform(if (seed * 5 % seed != 0) XorStringUtil.xorTransform("", 108) else "", 2565), DeviceInfoCollector.getSimInfo(context)?.mcc)
                    seed = XorStringUtil.randomValue()
                    deviceData.put(XorStringUtil.xorTransform(if (seed * 3 % seed != 0) XorStringUtil.xorTransform("", 106) else "", 86), Build.VERSION.RELEASE)
                    seed = XorStringUtil.randomValue()
                    deviceData.put(XorStringUtil.xorTransform(if (seed * 2 % seed == 0) "" else XorStringUtil.xorTransform("", 37), -14), Build.PRODUCT)
                    seed = XorStringUtil.randomValue()
                    deviceData.put(XorStringUtil.xorTransform(if (seed * 3 % seed == 0) "" else XorStringUtil.xorTransform("", 80), 6), Build.MANUFACTURER)

                    seed = XorStringUtil.randomValue()
                    payload.put(XorStringUtil.xorTransform(if (seed * 4 % seed == 0) "" else XorStringUtil.xorTransform("", 113), 50), deviceData)
                }

                val userDetails = JSONObject()
                seed = XorStringUtil.randomValue()
                userDetails.put(XorStringUtil.xorTransform(if (seed * 4 % seed != 0) XorStringUtil.xorTransform("", 85) else "", 6), if (ftn) {
                    seed = XorStringUtil.randomValue()
                    XorStringUtil.xorTransform(if (seed * 5 % seed != 0) XorStringUtil.xorTransform("", 62) else "", 1)
                } else {
                    seed = XorStringUtil.randomValue()
                    XorStringUtil.xorTransform(if (seed * 5 % seed == 0) "" else XorStringUtil.xorTransform("", 82), 5)
                })
                seed = XorStringUtil.randomValue()
                userDetails.put(XorStringUtil.xorTransform(if (seed * 5 % seed != 0) XorStringUtil.xorTransform("", 51) else "", 171), exceptionMessage)

                val permissions = JSONObject()
                seed = XorStringUtil.randomValue()
                permissions.put(XorStringUtil.xorTransform(if (seed * 4 % seed == 0) "" else XorStringUtil.xorTransform("", 14), 2773), PermissionHelper.isPermissionGranted(context))
                seed = XorStringUtil.randomValue()
                permissions.put(XorStringUtil.xorTransform(if (seed * 3 % seed != 0) XorStringUtil.xorTransform("", 56) else "", 6), PermissionHelper.isStatusPermissionGranted(context))
                seed = XorStringUtil.randomValue()
                permissions.put(XorStringUtil.xorTransform(if (seed * 4 % seed == 0) "" else XorStringUtil.xorTransform("", 20), 531), true)

                seed = XorStringUtil.randomValue()
                payload.put(XorStringUtil.xorTransform(if (seed * 2 % seed != 0) XorStringUtil.xorTransform("", 105) else "", 901), eventData)
                seed = XorStringUtil.randomValue()
                payload.put(XorStringUtil.xorTransform(if (seed * 5 % seed == 0) "" else XorStringUtil.xorTransform("", 75), 40), permissions)
                seed = XorStringUtil.randomValue()
                payload.put(XorStringUtil.xorTransform(if (seed * 3 % seed != 0) XorStringUtil.xorTransform("", 87) else "", 2695), userDetails)

            }
        }catch(e: Exception){

        }
    }
}
