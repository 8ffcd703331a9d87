// Stand-in for expo-modules-core (the Expo host, whose JS runtime cannot load on the JVM).
package expo.modules.kotlin.modules

import android.app.Activity
import android.view.View
import expo.modules.kotlin.AppContext
import expo.modules.kotlin.Promise
import expo.modules.kotlin.activityresult.AppContextActivityResultCaller
import expo.modules.kotlin.events.OnActivityResultPayload
import kotlin.reflect.KClass
import kotlin.reflect.KType
import kotlin.reflect.typeOf

/**
 * Collects a module's definition the way Expo's DSL does: each builder call in a ModuleDefinition
 * block records a name, function, view, event or activity hook, and build() gathers them into
 * ModuleDefinitionData.
 */
abstract class Module {
  lateinit var appContext: AppContext

  abstract fun definition(): ModuleDefinitionData

  // Functions with arguments are member extensions, one level below the builder's own
  // Function { }, so that a lambda with no parameters picks that one, as in Expo.
  @Suppress("FunctionName", "UNCHECKED_CAST")
  inline fun <reified R, reified P0> ModuleDefinitionBuilder.Function(name: String, crossinline body: (P0) -> R) =
    function(name, listOf(typeOf<P0>()), false) { body(it[0] as P0) }

  /** Sends a module event to JS. */
  fun sendEvent(name: String, body: Map<String, Any?>? = null) {
    appContext.dispatchModuleEvent(this, name, body)
  }
}

/** A function JS calls by name: [types] are its parameters' declared types (a Promise is injected). */
class FunctionDefinition(
  val name: String,
  val types: List<KType>,
  val body: ((Array<Any?>) -> Any?)? = null,
  val suspendBody: (suspend (Array<Any?>) -> Any?)? = null,
  val isAsync: Boolean = suspendBody != null,
)

class ViewDefinition(val viewClass: KClass<out View>, val props: Map<String, Pair<KType, (View, Any?) -> Unit>>, val events: List<String>)

class ModuleDefinitionData(
  val name: String,
  val functions: Map<String, FunctionDefinition>,
  val view: ViewDefinition?,
  val events: List<String>,
  val onActivityResult: ((Activity, OnActivityResultPayload) -> Unit)?,
  val activityContracts: (AppContextActivityResultCaller.() -> Unit)?,
)

class AsyncFunctionBuilder(val builder: ModuleDefinitionBuilder, val name: String)

class ViewDefinitionBuilder<T : View>(val viewClass: KClass<T>) {
  val props = LinkedHashMap<String, Pair<KType, (View, Any?) -> Unit>>()
  val events = ArrayList<String>()

  fun Events(vararg names: String) {
    events += names
  }

  @Suppress("UNCHECKED_CAST")
  inline fun <reified V : View, reified P> Prop(name: String, noinline body: (V, P) -> Unit) {
    props[name] = typeOf<P>() to { view, value -> body(view as V, value as P) }
  }
}

@Suppress("FunctionName", "UNCHECKED_CAST")
class ModuleDefinitionBuilder {
  var name: String? = null
  val functions = LinkedHashMap<String, FunctionDefinition>()
  val events = ArrayList<String>()
  var view: ViewDefinition? = null
  var onActivityResult: ((Activity, OnActivityResultPayload) -> Unit)? = null
  var activityContracts: (AppContextActivityResultCaller.() -> Unit)? = null

  fun Name(name: String) {
    this.name = name
  }

  fun Events(vararg names: String) {
    events += names
  }

  fun function(name: String, types: List<KType>, async: Boolean, body: (Array<Any?>) -> Any?) {
    functions[name] = FunctionDefinition(name, types, body, isAsync = async)
  }

  inline fun <reified R> Function(name: String, crossinline body: () -> R) =
    function(name, emptyList(), false) { body() }

  fun AsyncFunction(name: String) = AsyncFunctionBuilder(this, name)

  /**
   * Only one, two, three or six parameters have AsyncFunction overloads here, so a body with four
   * or five parameters does not compile against this stub, unlike Expo.
   */
  inline fun <reified R, reified P0> AsyncFunction(name: String, crossinline body: (P0) -> R) =
    function(name, listOf(typeOf<P0>()), true) { body(it[0] as P0) }

  inline fun <reified R, reified P0, reified P1> AsyncFunction(name: String, crossinline body: (P0, P1) -> R) =
    function(name, listOf(typeOf<P0>(), typeOf<P1>()), true) { body(it[0] as P0, it[1] as P1) }

  inline fun <reified R, reified P0, reified P1, reified P2> AsyncFunction(name: String, crossinline body: (P0, P1, P2) -> R) =
    function(name, listOf(typeOf<P0>(), typeOf<P1>(), typeOf<P2>()), true) { body(it[0] as P0, it[1] as P1, it[2] as P2) }

  inline fun <reified R, reified P0, reified P1, reified P2, reified P3, reified P4, reified P5> AsyncFunction(
    name: String,
    crossinline body: (P0, P1, P2, P3, P4, P5) -> R,
  ) = function(name, listOf(typeOf<P0>(), typeOf<P1>(), typeOf<P2>(), typeOf<P3>(), typeOf<P4>(), typeOf<P5>()), true) {
    body(it[0] as P0, it[1] as P1, it[2] as P2, it[3] as P3, it[4] as P4, it[5] as P5)
  }

  fun <T : View> View(viewClass: KClass<T>, body: ViewDefinitionBuilder<T>.() -> Unit) {
    val builder = ViewDefinitionBuilder(viewClass).apply(body)
    view = ViewDefinition(viewClass, builder.props, builder.events)
  }

  fun OnActivityResult(body: (Activity, OnActivityResultPayload) -> Unit) {
    onActivityResult = body
  }

  fun RegisterActivityContracts(body: AppContextActivityResultCaller.() -> Unit) {
    activityContracts = body
  }

  /**
   * A module that never calls Name throws here, unlike Expo, which falls back to the module
   * class's simple name.
   */
  fun build() = ModuleDefinitionData(
    requireNotNull(name) { "A module needs a Name" }, functions, view, events, onActivityResult, activityContracts
  )
}

@Suppress("FunctionName")
inline fun Module.ModuleDefinition(block: ModuleDefinitionBuilder.() -> Unit): ModuleDefinitionData =
  ModuleDefinitionBuilder().apply(block).build()

/** Whether [type] is the promise the host hands in rather than a JS argument. */
internal fun isPromise(type: KType) = type.classifier == Promise::class
