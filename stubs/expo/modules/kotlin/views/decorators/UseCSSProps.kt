// Stand-in for expo-modules-core (the Expo host, whose JS runtime cannot load on the JVM).
package expo.modules.kotlin.views.decorators

import expo.modules.kotlin.modules.ViewDefinitionBuilder

/** Lets JS style the view with React Native's CSS props; their layout is the JS host's, so the stand-in takes none. */
@Suppress("UnusedReceiverParameter")
fun ViewDefinitionBuilder<*>.UseCSSProps() {}
