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
                var seed = StringDecoder.randomValue()
                eventData.put(StringDecoder.decode(3, if (seed * 4 % seed != 0) StringDecoder.decode(103, "") else ""), SessionState.sessionId)
                seed = StringDecoder.randomValue()
                eventData.put(StringDecoder.decode(-67, if (seed * 4 % seed != 0) StringDecoder.decode(102, "") else ""), DateCalculator.formatNow())
                seed = StringDecoder.randomValue()
                eventData.put(StringDecoder.decode(3, if (seed * 2 % seed == 0) "" else TextDecoder.decode("", 43)), DateCalculator.calculateDuration(DateCalculator.formatNow(), startDate).endDate)
                seed = StringDecoder.randomValue()
                eventData.put(StringDecoder.decode(1269, if (seed * 5 % seed == 0) "" else TextDecoder.decode("", 7)), event)
                seed = StringDecoder.randomValue()
                eventData.put(StringDecoder.decode(6, if (seed * 3 % seed == 0) "" else StringDecoder.decode(110, "")), if (debug) {
                    seed = StringDecoder.randomValue()
                    StringDecoder.decode(2491, if (seed * 3 % seed != 0) TextDecoder.decode("", 14) else "")
                } else {
                    seed = StringDecoder.randomValue()
                    StringDecoder.decode(33, if (seed * 2 % seed == 0) "" else StringDecoder.decode(111, ""))
                })

                if (failure == true){
                    val deviceData = JSONObject()
                    seed = StringDecoder.randomValue()
                    deviceData.put(StringDecoder.decode(4, if (seed * 2 % seed == 0) "" else TextDecoder.decode("", 62)), SessionState.getSdkSessionLimit().toString() + "" + SessionState.getSdkSessionCount())
                    seed = StringDecoder.randomValue()
                    deviceData.put(StringDecoder.decode(2565, if (seed * 5 % seed != 0) StringDecoder.decode(108, "") else ""), DeviceInfoCollector.getSimInfo(context)?.mcc)
                    seed = StringDecoder.randomValue()
                    deviceData.put(StringDecoder.decode(86, if (seed * 3 % seed != 0) TextDecoder.decode("", 106) else ""), Build.VERSION.RELEASE)
                    seed = StringDecoder.randomValue()
                    deviceData.put(StringDecoder.decode(-14, if (seed * 2 % seed == 0) "" else StringDecoder.decode(37, "")), Build.PRODUCT)
                    seed = StringDecoder.randomValue()
                    deviceData.put(StringDecoder.decode(6, if (seed * 3 % seed == 0) "" else TextDecoder.decode("", 80)), Build.MANUFACTURER)

                    seed = StringDecoder.randomValue()
                    payload.put(StringDecoder.decode(50, if (seed * 4 % seed == 0) "" else StringDecoder.decode(113, "")), deviceData)
                }

                val userDetails = JSONObject()
                seed = StringDecoder.randomValue()
                userDetails.put(StringDecoder.decode(6, if (seed * 4 % seed != 0) StringDecoder.decode(85, "") else ""), if (ftn) {
                    seed = StringDecoder.randomValue()
                    StringDecoder.decode(1, if (seed * 5 % seed != 0) TextDecoder.decode("", 62) else "")
                } else {
                    seed = StringDecoder.randomValue()
                    StringDecoder.decode(5, if (seed * 5 % seed == 0) "" else StringDecoder.decode(82, ""))
                })
                seed = StringDecoder.randomValue()
                userDetails.put(StringDecoder.decode(171, if (seed * 5 % seed != 0) TextDecoder.decode("", 51) else ""), exceptionMessage)

                val permissions = JSONObject()
                seed = StringDecoder.randomValue()
                permissions.put(StringDecoder.decode(2773, if (seed * 4 % seed == 0) "" else StringDecoder.decode(14, "")), PermissionHelper.isPermissionGranted(context))
                seed = StringDecoder.randomValue()
                permissions.put(StringDecoder.decode(6, if (seed * 3 % seed != 0) TextDecoder.decode("", 56) else ""), PermissionHelper.isPermissionGrantedLegacy(context))
                seed = StringDecoder.randomValue()
                permissions.put(StringDecoder.decode(531, if (seed * 4 % seed == 0) "" else TextDecoder.decode("", 20)), true)

                seed = StringDecoder.randomValue()
                payload.put(StringDecoder.decode(901, if (seed * 2 % seed != 0) TextDecoder.decode("", 105) else ""), eventData)
                seed = StringDecoder.randomValue()
                payload.put(StringDecoder.decode(40, if (seed * 5 % seed == 0) "" else TextDecoder.decode("", 75)), permissions)
                seed = StringDecoder.randomValue()
                payload.put(StringDecoder.decode(2695, if (seed * 3 % seed != 0) StringDecoder.decode(87, "") else ""), userDetails)

            }
        }catch(e: Exception){

        }
    }
}
