// Stand-in for expo-modules-core (the Expo host, whose JS runtime cannot load on the JVM).
package expo.modules.kotlin

/** The JS promise an async function settles. */
interface Promise {
  fun resolve(value: Any?)

  fun resolve() = resolve(null)

  fun reject(code: String, message: String?, cause: Throwable?)
}

/** The host's promise: keeps how it was settled, as JS would see it (first settle wins). */
class PromiseImpl : Promise {
  var isSettled = false
    private set
  var value: Any? = null
    private set
  var errorCode: String? = null
    private set
  var errorMessage: String? = null
    private set

  override fun resolve(value: Any?) {
    if (isSettled) return
    isSettled = true
    this.value = AppContext.toJs(value)
  }

  override fun reject(code: String, message: String?, cause: Throwable?) {
    if (isSettled) return
    isSettled = true
    errorCode = code
    errorMessage = message
  }

  override fun toString() = when {
    !isSettled -> "pending"
    errorCode != null -> "rejected $errorCode: $errorMessage"
    else -> "resolved $value"
  }
}
