// Stand-in for expo-modules-core (the Expo host, whose JS runtime cannot load on the JVM).
// It does the host's part: it registers the app's modules, calls their functions by name with
// JS-like values (numbers, strings, booleans, maps, lists) converted to the declared types,
// settles promises, creates views and sets their props, keeps the events sent to JS, and routes
// activity results.
package expo.modules.kotlin

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.view.View
import androidx.activity.ComponentActivity
import expo.modules.kotlin.activityresult.AppContextActivityResultCaller
import expo.modules.kotlin.events.OnActivityResultPayload
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinitionData
import expo.modules.kotlin.modules.isPromise
import expo.modules.kotlin.records.Field
import expo.modules.kotlin.records.Record
import expo.modules.kotlin.types.Enumerable
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlin.reflect.KClass
import kotlin.reflect.KType
import kotlin.reflect.full.hasAnnotation
import kotlin.reflect.full.isSubclassOf
import kotlin.reflect.full.memberProperties
import kotlin.reflect.full.primaryConstructor
import kotlin.reflect.jvm.jvmErasure

interface ActivityProvider {
  val currentActivity: Activity?
}

class AppContext(
  val reactContext: Context?,
  val activityProvider: ActivityProvider?,
  moduleClasses: List<Class<out Module>> = emptyList(),
) {
  /** An event sent to JS by [source], a view or a module. */
  data class Event(val source: Any, val name: String, val payload: Any?)

  val registry = ModuleRegistry()
  val events = ArrayList<Event>()
  private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)

  val currentActivity: Activity?
    get() = activityProvider?.currentActivity

  init {
    moduleClasses.forEach { registry.register(it.getDeclaredConstructor().newInstance()) }
  }

  inner class ModuleRegistry {
    private val modules = LinkedHashMap<String, Pair<Module, ModuleDefinitionData>>()

    fun register(module: Module) {
      module.appContext = this@AppContext
      val definition = module.definition()
      modules[definition.name] = module to definition
    }

    fun definition(name: String): ModuleDefinitionData =
      modules[name]?.second ?: throw IllegalArgumentException("No module named $name")

    val names: Set<String> get() = modules.keys

    internal val all get() = modules.values
  }

  /** Calls a synchronous function as JS would and returns its result as JS sees it. */
  fun call(module: String, function: String, vararg args: Any?): Any? {
    val definition = functionOf(module, function)
    require(!definition.isAsync) { "$module.$function is async: use callAsync" }
    return toJs(definition.body!!(convertArgs(definition.types, args, null)))
  }

  /** Calls an async function; the promise settles now or, for work on the main looper, later. */
  fun callAsync(module: String, function: String, vararg args: Any?): PromiseImpl {
    val definition = functionOf(module, function)
    val promise = PromiseImpl()
    try {
      val converted = convertArgs(definition.types, args, promise)
      val suspendBody = definition.suspendBody
      if (suspendBody != null) {
        scope.launch {
          try {
            promise.resolve(suspendBody(converted))
          } catch (e: Exception) {
            reject(promise, e)
          }
        }
      } else {
        // The body runs at once on the caller's thread, while Expo runs async function bodies on a
        // background queue.
        val result = definition.body!!(converted)
        if (definition.types.none(::isPromise)) promise.resolve(result)
      }
    } catch (e: Exception) {
      reject(promise, e)
    }
    return promise
  }

  /** Creates the module's view, as JS does when it renders it. */
  fun createView(module: String, context: Context): View {
    val viewClass = requireNotNull(registry.definition(module).view) { "$module has no view" }.viewClass
    return viewClass.java.getConstructor(Context::class.java, AppContext::class.java).newInstance(context, this)
  }

  /** Sets a view prop from a JS value. */
  fun setProp(view: View, name: String, value: Any?) {
    val viewDefinition = registry.all.mapNotNull { it.second.view }.first { it.viewClass.isInstance(view) }
    val (type, setter) = requireNotNull(viewDefinition.props[name]) { "No prop $name on ${view.javaClass.simpleName}" }
    setter(view, convert(value, type))
  }

  /** JS hears only the events a view or module declares in its definition. */
  fun dispatchViewEvent(view: View, name: String, payload: Any?) {
    val declared = registry.all.mapNotNull { it.second.view }.first { it.viewClass.isInstance(view) }.events
    require(name in declared) { "${view.javaClass.simpleName} declares no event $name" }
    events += Event(view, name, toJs(payload))
  }

  fun dispatchModuleEvent(module: Module, name: String, payload: Any?) {
    val declared = registry.all.first { it.first === module }.second.events
    require(name in declared) { "${module.javaClass.simpleName} declares no event $name" }
    events += Event(module, name, toJs(payload))
  }

  /** The host activity is created: the modules register their activity contracts on it. */
  fun onActivityCreated(activity: ComponentActivity) {
    registry.all.forEach { (_, definition) ->
      definition.activityContracts?.invoke(AppContextActivityResultCaller(activity))
    }
  }

  fun onActivityResult(activity: Activity, requestCode: Int, resultCode: Int, data: Intent?) {
    val payload = OnActivityResultPayload(requestCode, resultCode, data)
    registry.all.forEach { (_, definition) -> definition.onActivityResult?.invoke(activity, payload) }
  }

  private fun functionOf(module: String, function: String) =
    registry.definition(module).functions[function] ?: throw IllegalArgumentException("No function $module.$function")

  private fun convertArgs(types: List<KType>, args: Array<out Any?>, promise: Promise?): Array<Any?> {
    var next = 0
    val converted = types.map { type ->
      if (isPromise(type)) requireNotNull(promise) { "A synchronous function takes no promise" }
      else convert(args.getOrNull(next++), type)
    }
    require(next >= args.size) { "Too many arguments: ${args.size} for ${types.size}" }
    return converted.toTypedArray()
  }

  private fun reject(promise: Promise, e: Exception) {
    val code = (e as? expo.modules.kotlin.exception.CodedException)?.code ?: "ERR_UNEXPECTED"
    promise.reject(code, e.message, e)
  }

  companion object {
    /** Converts a JS-like value to [type]: numbers, records from maps, enums from strings, lists and arrays. */
    fun convert(value: Any?, type: KType): Any? {
      if (value == null) {
        require(type.isMarkedNullable) { "Cannot pass null as $type" }
        return null
      }
      val kClass = type.jvmErasure
      // A type with no branch below comes back as the value unchanged, while Expo throws when it
      // has no converter for a type.
      return when {
        kClass == Any::class -> value
        kClass == String::class -> value as String
        kClass == Boolean::class -> value as Boolean
        kClass == Int::class -> (value as Number).toInt()
        kClass == Long::class -> (value as Number).toLong()
        kClass == Double::class -> (value as Number).toDouble()
        kClass == Float::class -> (value as Number).toFloat()
        kClass.isSubclassOf(Enumerable::class) -> enumOf(kClass, value as String)
        kClass.isSubclassOf(Record::class) -> recordOf(kClass, value as Map<*, *>)
        kClass == List::class -> (value as List<*>).map { convert(it, type.arguments[0].type!!) }
        kClass.java.isArray -> {
          val items = value as List<*>
          val itemType = type.arguments[0].type!!
          val array = java.lang.reflect.Array.newInstance(itemType.jvmErasure.java, items.size)
          items.forEachIndexed { i, item -> java.lang.reflect.Array.set(array, i, convert(item, itemType)) }
          array
        }
        kClass == Map::class -> value as Map<*, *>
        else -> value
      }
    }

    private fun enumOf(kClass: KClass<*>, value: String): Any =
      kClass.java.enumConstants.firstOrNull { enumValue(it) == value }
        ?: throw IllegalArgumentException("'$value' is not a ${kClass.simpleName}")

    private fun enumValue(constant: Any): Any? {
      val property = constant.javaClass.kotlin.primaryConstructor?.parameters?.firstOrNull()?.name
        ?: return (constant as Enum<*>).name
      return constant.javaClass.getDeclaredField(property).apply { isAccessible = true }.get(constant)
    }

    private val unsafe = sun.misc.Unsafe::class.java.getDeclaredField("theUnsafe").apply { isAccessible = true }.get(null) as sun.misc.Unsafe

    /**
     * As the host makes a record: by its no-argument constructor where it has one (so its defaults hold), else without
     * any constructor; then each property marked @Field is set from the map. Unmarked ones keep their default, or zero.
     */
    private fun recordOf(kClass: KClass<*>, map: Map<*, *>): Any {
      val record = kClass.java.declaredConstructors.find { it.parameterCount == 0 }?.newInstance() ?: unsafe.allocateInstance(kClass.java)
      val fields = kClass.primaryConstructor?.parameters.orEmpty().filter { it.hasAnnotation<Field>() }.map { it.name!! to it.type } +
        kClass.memberProperties.filter { it.hasAnnotation<Field>() }.map { it.name to it.returnType }
      // Map keys are matched by property name only. A @Field key is never read here or in toJs,
      // while Expo uses it as the JS name when one is given.
      for ((name, type) in fields) if (map.containsKey(name)) {
        kClass.java.getDeclaredField(name).apply { isAccessible = true }.set(record, convert(map[name], type))
      }
      return record
    }

    /** The value as JS receives it: records as maps of their fields, enums as their value. */
    fun toJs(value: Any?): Any? = when (value) {
      null, is String, is Number, is Boolean -> value
      is Unit -> null
      is Enumerable -> enumValue(value)
      is Record -> value.javaClass.kotlin.primaryConstructor!!.parameters.associate { parameter ->
        parameter.name to toJs(value.javaClass.getDeclaredField(parameter.name!!).apply { isAccessible = true }.get(value))
      }
      is Map<*, *> -> value.entries.associate { (k, v) -> k.toString() to toJs(v) }
      is Iterable<*> -> value.map(::toJs)
      is Array<*> -> value.map(::toJs)
      else -> value
    }
  }
}
