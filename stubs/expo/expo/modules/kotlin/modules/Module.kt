// Stand-in for Expo's module runtime (expo-modules-core), which is not served as a JVM package.
package expo.modules.kotlin.modules

import expo.modules.kotlin.AppContext

abstract class Module {
  lateinit var appContext: AppContext
    internal set

  internal lateinit var definitionData: ModuleDefinitionData

  abstract fun definition(): ModuleDefinitionData

  /** Hands the event to the host's listener; names not declared in Events are dropped. */
  fun sendEvent(name: String, body: Map<String, Any?>? = null) {
    if (name in definitionData.eventNames) {
      appContext.eventListener(definitionData.name, name, body)
    }
  }
}
