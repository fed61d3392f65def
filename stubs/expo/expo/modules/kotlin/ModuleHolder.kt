// Stand-in for Expo's module runtime (expo-modules-core), which is not served as a JVM package.
package expo.modules.kotlin

import expo.modules.kotlin.modules.Module

/**
 * The host's side of one module: creating the holder runs the module's OnCreate, [call] runs an
 * AsyncFunction by its name, and [destroy] runs OnDestroy.
 */
class ModuleHolder(val module: Module, appContext: AppContext) {
  private val definition = module.definition()

  val name: String
    get() = definition.name

  init {
    module.appContext = appContext
    module.definitionData = definition
    definition.onCreate?.invoke()
  }

  fun call(function: String, vararg args: Any?, promise: Promise) {
    val body = requireNotNull(definition.functions[function]) { "$name has no function $function" }
    body(args.toList(), promise)
  }

  fun destroy() {
    definition.onDestroy?.invoke()
  }
}
