// Stand-in for expo-modules-core (the Expo host, whose JS runtime cannot load on the JVM).
package expo.modules.kotlin.events

import android.content.Intent

data class OnActivityResultPayload(val requestCode: Int, val resultCode: Int, val data: Intent?)
