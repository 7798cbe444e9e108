// Stand-in for Expo's runtime (see README): a native module that JS calls by name.
package expo.modules.kotlin.modules

import expo.modules.kotlin.AppContext
import expo.modules.kotlin.JsPromise
import expo.modules.kotlin.Promise
import expo.modules.kotlin.exception.CodedException
import kotlin.reflect.KClass
import kotlin.reflect.typeOf

abstract class Module {
  lateinit var appContext: AppContext
    internal set
  private var definition: ModuleDefinitionData? = null

  abstract fun definition(): ModuleDefinitionData

  /**
   * Records the event in appContext.events instead of emitting it to JS listeners, as Expo does.
   */
  fun sendEvent(name: String, body: Map<String, Any?>) {
    appContext.events.add(name to body)
  }

  internal fun create(context: AppContext): ModuleDefinitionData {
    appContext = context
    return definition().also { definition = it; it.onCreate?.invoke() }
  }

  fun destroy() {
    definition?.onDestroy?.invoke()
  }

  /**
   * Calls a Function or AsyncFunction as JS does, with JS-like arguments (numbers as Double,
   * objects as Map, arrays as List). A Function gives its value; an AsyncFunction gives its
   * [JsPromise], settled when the body has resolved or rejected it.
   */
  fun call(name: String, vararg args: Any?): Any? {
    val fn = definition!!.functions[name] ?: throw IllegalArgumentException("no function $name")
    // A body that returns nothing gives JS undefined, here null.
    if (!fn.async) return fn.invoke(args.toList(), null).takeUnless { it == Unit }
    val promise = JsPromise()
    try {
      val value = fn.invoke(args.toList(), promise)
      if (!fn.takesPromise) promise.resolve(value.takeUnless { it == Unit })
    } catch (e: CodedException) {
      promise.reject(e)
    } catch (e: Exception) {
      promise.reject(e)
    }
    return promise
  }
}

class ModuleDefinitionData(
  val name: String,
  val events: List<String>,
  val functions: Map<String, FunctionDef>,
  val onCreate: (() -> Unit)?,
  val onDestroy: (() -> Unit)?,
)

class FunctionDef(val async: Boolean, val types: List<Class<*>>, private val body: (List<Any?>) -> Any?) {
  val takesPromise: Boolean get() = types.lastOrNull() == Promise::class.java

  fun invoke(args: List<Any?>, promise: Promise?): Any? {
    val n = if (takesPromise) types.size - 1 else types.size
    // Missing arguments become null and extra ones are dropped here, whereas Expo rejects a call
    // with the wrong number of arguments.
    val converted = (0 until n).map { convert(args.getOrNull(it), types[it]) }
    return body(if (takesPromise) converted + promise else converted)
  }

  private fun convert(value: Any?, type: Class<*>): Any? = when {
    // Non-numbers pass unconverted and unchecked here; Expo converts each argument to its declared
    // type and throws on a mismatch.
    value !is Number -> value
    type == java.lang.Integer::class.java -> value.toInt()
    type == java.lang.Long::class.java -> value.toLong()
    type == java.lang.Double::class.java -> value.toDouble()
    else -> value
  }
}

@PublishedApi
internal inline fun <reified T> javaType(): Class<*> = (typeOf<T>().classifier as KClass<*>).javaObjectType

inline fun Module.ModuleDefinition(block: ModuleDefinitionBuilder.() -> Unit): ModuleDefinitionData =
  ModuleDefinitionBuilder().apply(block).build()

class ModuleDefinitionBuilder {
  private var name = ""
  private val events = ArrayList<String>()
  @PublishedApi internal val functions = LinkedHashMap<String, FunctionDef>()
  private var onCreate: (() -> Unit)? = null
  private var onDestroy: (() -> Unit)? = null

  fun Name(name: String) { this.name = name }
  fun Events(vararg names: String) { events.addAll(names) }
  fun OnCreate(body: () -> Unit) { onCreate = body }
  fun OnDestroy(body: () -> Unit) { onDestroy = body }

  fun Function(name: String, body: () -> Any?) {
    functions[name] = FunctionDef(false, emptyList()) { body() }
  }

  inline fun <reified P0, R> Function(name: String, crossinline body: (P0) -> R) {
    functions[name] = FunctionDef(false, listOf(javaType<P0>())) { a -> body(a[0] as P0) }
  }

  inline fun <reified P0, reified P1, R> Function(name: String, crossinline body: (P0, P1) -> R) {
    functions[name] = FunctionDef(false, listOf(javaType<P0>(), javaType<P1>())) { a -> body(a[0] as P0, a[1] as P1) }
  }

  fun AsyncFunction(name: String, body: () -> Any?) {
    functions[name] = FunctionDef(true, emptyList()) { body() }
  }

  inline fun <reified P0, R> AsyncFunction(name: String, crossinline body: (P0) -> R) {
    functions[name] = FunctionDef(true, listOf(javaType<P0>())) { a -> body(a[0] as P0) }
  }

  inline fun <reified P0, reified P1, R> AsyncFunction(name: String, crossinline body: (P0, P1) -> R) {
    functions[name] = FunctionDef(true, listOf(javaType<P0>(), javaType<P1>())) { a -> body(a[0] as P0, a[1] as P1) }
  }

  fun build() = ModuleDefinitionData(name, events, functions, onCreate, onDestroy)
}
