package xyz.gartatra.client.webview

import android.os.Handler
import android.os.Looper
import androidx.webkit.ProfileStore
import androidx.webkit.WebViewFeature
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.bridge.WritableArray
import com.facebook.react.bridge.WritableMap
import com.facebook.react.module.annotations.ReactModule
import com.facebook.react.modules.core.DeviceEventManagerModule
import xyz.gartatra.client.NativeDynamicWebViewSpec

/**
 * WebView host module for the Dynamic embedded WaaS.
 *
 * [open] creates a per-instance WebView host and loads the URL, bridge messages from the
 * page are forwarded to JS as `dynamicBridgeMessage` events (buffered until a listener
 * attaches), and [sendMessage] posts JS-to-page messages into the host.
 */
@ReactModule(name = DynamicWebViewModule.NAME)
class DynamicWebViewModule(reactContext: ReactApplicationContext) : NativeDynamicWebViewSpec(reactContext) {

  /**
   * Every access to hosts shown here runs on the main looper through mainHandler, which is why the
   * map has no lock of its own.
   */
  private val mainHandler = Handler(Looper.getMainLooper())
  private val hosts = mutableMapOf<String, DynamicWebViewHost>()

  /**
   * This is one count shared by all event names.
   */
  private var listenerCount = 0
  /**
   * Guards the listenerCount counter AND the bufferedEvents queue together so a message
   * arriving concurrently with a listener attach can't strand in the buffer forever —
   * see [emitMessage]/[addListener].
   */
  private val listenerLock = Any()
  /**
   * Events queue here with no size limit until the first listener attaches.
   */
  private val bufferedEvents = mutableListOf<WritableMap>()

  override fun getName(): String = NAME

  override fun open(instanceId: String, url: String, promise: Promise) {
    mainHandler.post {
      if (hosts.containsKey(instanceId)) {
        // A second open() on an already-active instanceId is rejected.
        promise.reject(
          "webview_instance_busy",
          "open called on an instanceId that already has an active WebView.",
          Arguments.createMap(),
        )
        return@post
      }
      // Best-effort sweep of leftover `dynamic-waas-*` ProfileStore profiles that no live
      // host uses.
      sweepOrphanedProfiles()

      val host = DynamicWebViewHost(
        reactApplicationContext,
        instanceId,
        onMessage = { data -> emitMessage(instanceId, data) },
        // Evict the instance from the map when the host finishes so a later
        // close(instanceId) is a no-op.
        onRelease = { hosts.remove(instanceId) },
      )
      // The host is registered before open() runs, so an onRelease fired during open() finds an
      // entry to remove.
      hosts[instanceId] = host
      host.open(url, promise)
    }
  }

  override fun close(instanceId: String) {
    mainHandler.post {
      // Removing the entry before close() leaves nothing for the host's onRelease to remove.
      val host = hosts.remove(instanceId)
      host?.close()
    }
  }

  override fun sendMessage(instanceId: String, data: ReadableMap) {
    mainHandler.post {
      val host = hosts[instanceId] ?: return@post
      host.sendMessage(data)
    }
  }

  override fun addListener(eventName: String) {
    // emitMessage reads listenerCount/bufferedEvents under the SAME lock, so an emitMessage
    // that lands just before this counter hits 1 will still be in bufferedEvents when we
    // drain it below and won't be stranded.
    val toFlush = synchronized(listenerLock) {
      listenerCount += 1
      // Only the 0→1 transition drains the buffer. A later listener returns from addListener
      // straight away.
      if (listenerCount != 1) return
      val eventsToFlush = bufferedEvents.toList()
      bufferedEvents.clear()
      eventsToFlush
    }
    // Buffered events are emitted outside the lock, in arrival order.
    for (event in toFlush) {
      emitEvent(event)
    }
  }

  override fun removeListeners(count: Double) {
    // The JS count arrives as a Double and toInt() truncates it. The clamp keeps the counter at 0
    // or above, so 2 listeners minus 5 leaves 0.
    synchronized(listenerLock) { listenerCount = maxOf(0, listenerCount - count.toInt()) }
  }

  override fun invalidate() {
    super.invalidate()
    // Teardown is posted to the main looper so hosts is touched only on the thread that owns it.
    mainHandler.post {
      // Iterate over a snapshot so closing a host can't disturb the iteration.
      for (host in hosts.values.toList()) {
        host.close()
      }
      hosts.clear()
    }
  }

  /**
   * Delete ProfileStore profiles carrying the `dynamic-waas-` prefix that are NOT in use
   * by a live host. The active-profile set is derived from the live `hosts`.
   *
   * Runs only when MULTI_PROFILE is supported; the whole sweep, and each deletion, is
   * best-effort and any failure is swallowed.
   */
  private fun sweepOrphanedProfiles() {
    if (!WebViewFeature.isFeatureSupported(WebViewFeature.MULTI_PROFILE)) return

    runCatching {
      val store = ProfileStore.getInstance()
      // Names used by a live host — never collected.
      val active = hosts.values.mapNotNull { it.profileName }.toSet()
      // With active {dynamic-waas-a}, the names dynamic-waas-a, dynamic-waas-b and other give the
      // single orphan dynamic-waas-b.
      val orphans = store.allProfileNames.filter { it.startsWith(PROFILE_NAME_PREFIX) && it !in active }
      for (name in orphans) {
        // Best-effort per profile.
        runCatching { store.deleteProfile(name) }
      }
    }
  }

  /** Emit a `dynamicBridgeMessage` event for [instanceId] carrying [data] as a raw JS object. */
  private fun emitMessage(instanceId: String, data: Any?) {
    val event = Arguments.createMap().apply {
      putString("instanceId", instanceId)
      putBridgeData(this, data)
    }
    val shouldEmit = synchronized(listenerLock) {
      // The check and the enqueue share listenerLock with addListener's drain, so an event is
      // either buffered before the drain or emitted directly.
      if (listenerCount == 0) {
        bufferedEvents.add(event)
        false
      } else {
        true
      }
    }
    if (shouldEmit) emitEvent(event)
  }

  private fun emitEvent(event: WritableMap) {
    reactApplicationContext
      .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)
      .emit(MESSAGE_EVENT_NAME, event)
  }

  companion object {
    const val NAME = "DynamicClientWebView"
    const val MESSAGE_EVENT_NAME = "dynamicBridgeMessage"
  }
}

/**
 * Write [data] into [target]'s `data` field as a raw JS value: a [WritableMap] (object),
 * [WritableArray] or [String] is delivered as that value; anything else becomes null.
 */
fun putBridgeData(target: WritableMap, data: Any?) {
  // Values of any type other than map, array or string, such as numbers and booleans, reach JS as
  // null.
  when (data) {
    null -> target.putNull("data")
    is WritableMap -> target.putMap("data", data)
    is WritableArray -> target.putArray("data", data)
    is String -> target.putString("data", data)
    else -> target.putNull("data")
  }
}
