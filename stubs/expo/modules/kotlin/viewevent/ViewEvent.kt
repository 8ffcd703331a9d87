// Stand-in for expo-modules-core (the Expo host, whose JS runtime cannot load on the JVM).
package expo.modules.kotlin.viewevent

import expo.modules.kotlin.views.ExpoView
import kotlin.reflect.KProperty

/** Sends one event of a view to JS. */
fun interface ViewEventCallback<T> {
  operator fun invoke(arg: T)
}

/** A view's event, named after the property it is delegated to. */
class MapEventDispatcher {
  operator fun getValue(thisRef: ExpoView, property: KProperty<*>): ViewEventCallback<Map<String, Any>> =
    ViewEventCallback { payload -> thisRef.appContext.dispatchViewEvent(thisRef, property.name, payload) }
}
