// Stand-in for Expo's module runtime (expo-modules-core), which is not served as a JVM package.
package expo.modules.kotlin

/** The answer to one AsyncFunction call: settled once, by resolve or by reject. */
interface Promise {
  fun resolve(value: Any?)

  fun reject(code: String, message: String?, cause: Throwable?)
}
