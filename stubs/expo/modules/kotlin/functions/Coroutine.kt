// Stand-in for expo-modules-core (the Expo host, whose JS runtime cannot load on the JVM).
package expo.modules.kotlin.functions

import expo.modules.kotlin.modules.AsyncFunctionBuilder
import expo.modules.kotlin.modules.FunctionDefinition
import kotlin.reflect.typeOf

/** An async function whose body is a coroutine; its result settles the JS promise. */
inline infix fun <reified R, reified P0> AsyncFunctionBuilder.Coroutine(crossinline body: suspend (P0) -> R) {
  builder.functions[name] = FunctionDefinition(name, listOf(typeOf<P0>()), suspendBody = { args -> body(args[0] as P0) })
}
