// Stand-in for expo-modules-core (the Expo host, whose JS runtime cannot load on the JVM).
package expo.modules.kotlin.exception

/** An error that reaches JS with a code. */
open class CodedException(val code: String, message: String?, cause: Throwable? = null) : RuntimeException(message, cause)

object Exceptions {
  class ReactContextLost : CodedException("ERR_REACT_CONTEXT_LOST", "The react context has been lost")
}
