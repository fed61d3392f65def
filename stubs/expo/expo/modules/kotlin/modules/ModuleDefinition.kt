// Stand-in for Expo's module runtime (expo-modules-core), which is not served as a JVM package.
package expo.modules.kotlin.modules

import expo.modules.kotlin.Promise

class ModuleDefinitionData(
  val name: String,
  val eventNames: Set<String>,
  val onCreate: (() -> Unit)?,
  val onDestroy: (() -> Unit)?,
  val functions: Map<String, (List<Any?>, Promise) -> Unit>,
)

fun ModuleDefinition(block: ModuleDefinitionBuilder.() -> Unit): ModuleDefinitionData =
  ModuleDefinitionBuilder().apply(block).build()

class ModuleDefinitionBuilder {
  private var name = ""
  private val eventNames = mutableSetOf<String>()
  private var onCreate: (() -> Unit)? = null
  private var onDestroy: (() -> Unit)? = null
  private val functions = mutableMapOf<String, (List<Any?>, Promise) -> Unit>()

  fun Name(name: String) {
    this.name = name
  }

  fun Events(vararg names: String) {
    eventNames += names
  }

  fun OnCreate(body: () -> Unit) {
    onCreate = body
  }

  fun OnDestroy(body: () -> Unit) {
    onDestroy = body
  }

  fun AsyncFunction(name: String, body: () -> Any?) = register(name, false) { body() }

  /**
   * Arguments are cast here, not converted as Expo does, so a JS number arriving as a Double fails
   * for an Int parameter.
   */
  inline fun <reified P0 : Any> AsyncFunction(name: String, crossinline body: (P0) -> Any?) =
    register(name, P0::class == Promise::class) { body(it[0] as P0) }

  inline fun <reified P0 : Any, reified P1 : Any> AsyncFunction(
    name: String,
    crossinline body: (P0, P1) -> Any?,
  ) = register(name, P1::class == Promise::class) { body(it[0] as P0, it[1] as P1) }

  inline fun <reified P0 : Any, reified P1 : Any, reified P2 : Any> AsyncFunction(
    name: String,
    crossinline body: (P0, P1, P2) -> Any?,
  ) = register(name, P2::class == Promise::class) { body(it[0] as P0, it[1] as P1, it[2] as P2) }

  /**
   * A body whose last parameter is a Promise gets the call's promise after the call's arguments
   * and settles it itself; any other body's return value resolves the promise (Unit as null),
   * and what it throws rejects it.
   */
  @PublishedApi
  internal fun register(name: String, takesPromise: Boolean, body: (List<Any?>) -> Any?) {
    functions[name] = { args, promise ->
      if (takesPromise) {
        body(args + promise)
      } else {
        try {
          promise.resolve(body(args).takeUnless { it == Unit })
        } catch (e: Exception) {
          promise.reject("ERR_UNEXPECTED", e.message, e)
        }
      }
    }
  }

  internal fun build() = ModuleDefinitionData(name, eventNames, onCreate, onDestroy, functions)
}
