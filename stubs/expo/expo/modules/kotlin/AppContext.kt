// Stand-in for Expo's module runtime (expo-modules-core), which is not served as a JVM package.
package expo.modules.kotlin

import android.app.Activity
import android.content.Context
import com.facebook.react.bridge.ReactApplicationContext

/**
 * What the host shares with its modules: the React Native context, its current activity, and
 * the listener that receives each event a module sends, as (module name, event name, body).
 */
class AppContext(
  private val reactApplicationContext: ReactApplicationContext,
  internal val eventListener: (String, String, Map<String, Any?>?) -> Unit,
) {
  val reactContext: Context?
    get() = reactApplicationContext

  val currentActivity: Activity?
    get() = reactApplicationContext.currentActivity
}
