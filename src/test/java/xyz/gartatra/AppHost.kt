/*
 * Stands in for React Native, Expo and Android under Robolectric so the modules can be built and
 * driven on the JVM. An AppHost has a resumed activity, a React context whose JS modules all
 * record device events, and an Expo context that records module events. Every queue the React
 * context uses is the main looper, so work the modules post runs only when idle() drains it.
 * close() must run before another AppHost starts on the same thread, because the static Arguments
 * mock stays registered until then.
 */
package xyz.gartatra

import android.app.Activity
import android.os.Looper
import android.view.ViewGroup
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.BridgeReactContext
import com.facebook.react.bridge.JavaOnlyArray
import com.facebook.react.bridge.JavaOnlyMap
import com.facebook.react.bridge.JavaScriptModule
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.WritableMap
import com.facebook.react.bridge.queue.MessageQueueThreadImpl
import com.facebook.react.bridge.queue.MessageQueueThreadSpec
import com.facebook.react.bridge.queue.ReactQueueConfiguration
import com.facebook.react.modules.core.DeviceEventManagerModule.RCTDeviceEventEmitter
import expo.modules.kotlin.AppContext
import expo.modules.kotlin.ModuleHolder
import expo.modules.kotlin.modules.Module
import org.mockito.Mockito
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import xyz.gartatra.client.DynamicClientPackage
import xyz.gartatra.stubs.AndroidKeyStoreStandIn

/**
 * The host's part that React Native, Expo and Android's process start play on a phone, for the
 * example and the tests: one activity, a React context whose JS side records device events, and
 * an Expo app context whose listener records module events. [close] it after use.
 */
class AppHost : AutoCloseable {
  /**
   * setup() takes the activity to resumed, so it has a window whose decor view attachedViews()
   * reads.
   */
  val activity: Activity = Robolectric.buildActivity(Activity::class.java).setup().get()

  /** Device events React Native would hand to JS, as (name, payload). */
  val events = mutableListOf<Pair<String, Any?>>()

  /** Events Expo modules sent, as (event name, body). */
  val expoEvents = mutableListOf<Pair<String, Map<String, Any?>?>>()

  /**
   * createMap and createArray return JavaOnlyMap and JavaOnlyArray, which need no native library,
   * so modules can build bridge values on the JVM. Mockito keeps this static mock registered on
   * the current thread until close().
   */
  private val arguments = Mockito.mockStatic(Arguments::class.java).apply {
    `when`<WritableMap> { Arguments.createMap() }.thenAnswer { JavaOnlyMap() }
    `when`<Any> { Arguments.createArray() }.thenAnswer { JavaOnlyArray() }
  }

  private val emitter = RCTDeviceEventEmitter { name, data -> events += name to data }

  /**
   * Every JS module the code asks for gets the emitter, so each device event a module emits lands
   * in events.
   */
  val context = object : BridgeReactContext(activity.application) {
    @Suppress("UNCHECKED_CAST")
    override fun <T : JavaScriptModule> getJSModule(jsInterface: Class<T>): T = emitter as T
  }

  val expoContext = AppContext(context) { _, name, body -> expoEvents += name to body }

  init {
    AndroidKeyStoreStandIn.install()
    // One main-thread queue serves as the UI, native-module and JS queue, so nothing runs on
    // another thread. The handler rethrows, so a failure in posted work fails the test.
    val queue = MessageQueueThreadImpl.create(MessageQueueThreadSpec.mainThreadSpec()) { throw it }
    context.initializeMessageQueueThreads(object : ReactQueueConfiguration {
      override fun getUIQueueThread() = queue
      override fun getNativeModulesQueueThread() = queue
      override fun getJSQueueThread() = queue
      override fun destroy() = Unit
    })
    // Makes the activity the current one for the modules; tests later call onHostDestroy to take
    // it away.
    context.onHostResume(activity)
  }

  /** A module obtained as React Native obtains it, by name from the package. */
  fun <T : NativeModule> module(name: String): T {
    // A name the package does not know gives null there, as DynamicClientPackageTest shows.
    @Suppress("UNCHECKED_CAST")
    return DynamicClientPackage().getModule(name, context) as T
  }

  /** An Expo module created by the host: its OnCreate has run. */
  fun expoModule(module: Module) = ModuleHolder(module, expoContext)

  /** The views attached straight to the activity's window, where the modules attach theirs. */
  fun attachedViews() = (activity.window.decorView as ViewGroup).let { root -> (0 until root.childCount).map(root::getChildAt) }

  /** Runs the work posted to the main looper. */
  fun idle() = shadowOf(Looper.getMainLooper()).idle()

  /**
   * Releases only the static mock; the activity and both contexts stay as they are.
   */
  override fun close() = arguments.close()
}

/** Records how a React Native or Expo call settled. */
class RecordingPromise : com.facebook.react.bridge.Promise, expo.modules.kotlin.Promise {
  /**
   * Counts every resolve and reject, so a test can tell a single settle from none or from a second
   * one.
   */
  var settled = 0
  var value: Any? = null
  var code: String? = null
  var message: String? = null
  var userInfo: WritableMap? = null
  var rejected = false

  override fun resolve(value: Any?) {
    settled++
    this.value = value
  }

  /**
   * Every other reject overload ends here. Those without a code pass null, and those given a
   * throwable but no message use the throwable's message.
   */
  override fun reject(code: String?, message: String?, throwable: Throwable?, userInfo: WritableMap?) {
    settled++
    rejected = true
    this.code = code
    this.message = message
    this.userInfo = userInfo
  }

  override fun reject(code: String, message: String?, cause: Throwable?) = reject(code, message, cause, null)
  override fun reject(code: String, message: String?) = reject(code, message, null, null)
  override fun reject(code: String, throwable: Throwable?) = reject(code, throwable?.message, throwable, null)
  override fun reject(throwable: Throwable) = reject(null, throwable.message, throwable, null)
  override fun reject(throwable: Throwable, userInfo: WritableMap) = reject(null, throwable.message, throwable, userInfo)
  override fun reject(code: String, userInfo: WritableMap) = reject(code, null, null, userInfo)
  override fun reject(code: String, throwable: Throwable?, userInfo: WritableMap) = reject(code, throwable?.message, throwable, userInfo)
  override fun reject(code: String, message: String?, userInfo: WritableMap) = reject(code, message, null, userInfo)
  override fun reject(message: String) = reject(null, message, null, null)

  /**
   * Once any reject has run, this reads as rejected even if resolve also ran, because rejected is
   * never cleared.
   */
  override fun toString() = when {
    settled == 0 -> "pending"
    rejected -> "rejected $code: $message"
    else -> "resolved $value"
  }
}

/** Builds a Nitro struct as its C++ side does through JNI: by the private static fromCpp. */
inline fun <reified T> fromCpp(vararg args: Any?): T {
  // A Double maps to primitive double, so fromCpp(double, double) matches. Every other argument
  // must be non-null and is matched by its exact runtime class, for example Point for Landmarks.
  val types = args.map { if (it is Double) Double::class.javaPrimitiveType else it!!.javaClass }
  val method = T::class.java.getDeclaredMethod("fromCpp", *types.toTypedArray())
  // fromCpp is private, so the access check is lifted before the method is invoked as a static,
  // with a null receiver.
  method.isAccessible = true
  return method.invoke(null, *args) as T
}

/** Whether [signature] (base64url DER ECDSA) signs [payload] under the raw base64url P-256 [publicKey]. */
fun verifySignature(publicKey: String, payload: ByteArray, signature: String): Boolean {
  val decoder = java.util.Base64.getUrlDecoder()
  // The key is a 65-byte uncompressed SEC1 point: a prefix byte, then x in bytes 1 to 32 and y in
  // bytes 33 to 64, each read as an unsigned big-endian integer.
  val point = decoder.decode(publicKey)
  // Takes P-256's domain parameters from the provider rather than spelling out the curve
  // constants.
  val curve = java.security.AlgorithmParameters.getInstance("EC").apply {
    init(java.security.spec.ECGenParameterSpec("secp256r1"))
  }.getParameterSpec(java.security.spec.ECParameterSpec::class.java)
  val w = java.security.spec.ECPoint(
    java.math.BigInteger(1, point.copyOfRange(1, 33)),
    java.math.BigInteger(1, point.copyOfRange(33, 65)),
  )
  val key = java.security.KeyFactory.getInstance("EC").generatePublic(java.security.spec.ECPublicKeySpec(w, curve))
  return java.security.Signature.getInstance("SHA256withECDSA").run {
    initVerify(key)
    update(payload)
    // Returns false when the signature does not match. A signature that is not valid DER makes
    // verify throw SignatureException, and bad base64url makes decode throw
    // IllegalArgumentException.
    verify(decoder.decode(signature))
  }
}

/** A navigation request as the renderer hands it to a WebViewClient. */
fun request(url: String, isForMainFrame: Boolean = true) = object : android.webkit.WebResourceRequest {
  // Only the URL and isForMainFrame vary; the request is otherwise fixed as a plain GET with no
  // headers, no redirect and no gesture.
  override fun getUrl(): android.net.Uri = android.net.Uri.parse(url)
  override fun isForMainFrame() = isForMainFrame
  override fun isRedirect() = false
  override fun hasGesture() = false
  override fun getMethod() = "GET"
  override fun getRequestHeaders() = emptyMap<String, String>()
}

/** What the renderer reports when its process crashed. */
fun renderProcessCrash() = object : android.webkit.RenderProcessGoneDetail() {
  // didCrash returning true reports the loss as a crash, not as the system killing the renderer.
  override fun didCrash() = true
  override fun rendererPriorityAtExit() = 0
}
