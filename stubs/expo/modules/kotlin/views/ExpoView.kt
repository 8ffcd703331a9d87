// Stand-in for expo-modules-core (the Expo host, whose JS runtime cannot load on the JVM).
package expo.modules.kotlin.views

import android.content.Context
import android.widget.LinearLayout
import expo.modules.kotlin.AppContext

/** The base of a native view that JS creates, with props and events. */
open class ExpoView(context: Context, val appContext: AppContext) : LinearLayout(context)
