package xyz.gartatra.client.webview

import android.content.pm.ApplicationInfo
import android.net.Uri
import android.os.Message
import android.view.View
import android.view.ViewGroup
import android.webkit.WebChromeClient
import android.webkit.WebSettings
import android.webkit.WebView
import androidx.webkit.JavaScriptReplyProxy
import androidx.webkit.ProfileStore
import androidx.webkit.WebViewCompat
import androidx.webkit.WebViewFeature
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.bridge.WritableArray
import com.facebook.react.bridge.WritableMap
import org.json.JSONArray
import org.json.JSONObject

/**
 * Owns one hidden Android System WebView. The WebView is attached directly to the
 * current Activity's decor view, outside the React tree, and the bridge exchange
 * happens entirely over the `dynamicBridge` WebMessageListener.
 */
internal class DynamicWebViewHost(
    private val reactContext: ReactApplicationContext,
    private val instanceId: String,
    private val onMessage: (Any) -> Unit,
    private val onRelease: () -> Unit,
) {
    /**
     * Written under outboundLock by the listener and teardown, and read under it by sendMessage.
     */
    @Volatile
    private var replyProxy: JavaScriptReplyProxy? = null
    // Outbound messages are queued under this lock so that send-to-page and the
    // JS reply-proxy handoff (which happens on each main-frame message) cannot race:
    // a sendMessage that lands before the proxy exists appends to pendingOutbound,
    // and the webMessageListener drains the queue and installs the proxy under the
    // same lock, so nothing is lost and nothing is posted before the proxy is usable.
    private val outboundLock = Any()
    private val pendingOutbound = mutableListOf<String>()

    private var webView: WebView? = null
    private var pendingPromise: Promise? = null
    internal var expectedOrigin: String? = null
        private set
    // Per-instance cookie/storage partition.
    internal var profileName: String? = null
        private set
    @Volatile
    private var released = false

    /**
     * Each main-frame message replaces replyProxy, so after a reload outbound messages go to the
     * newest document.
     */
    private val webMessageListener =
        WebViewCompat.WebMessageListener { _, message, _, isMainFrame, replyProxy ->
            if (isMainFrame) { // block messages from subframes
                // Register the reply proxy and flush anything queued by sendMessage
                // before this point, atomically w.r.t. sendMessage.
                val queued: List<String>
                synchronized(outboundLock) {
                    this.replyProxy = replyProxy
                    queued = pendingOutbound.toList()
                    pendingOutbound.clear()
                    // Flushed under the lock, so a concurrent sendMessage posts after the queue.
                    for (data in queued) {
                        replyProxy.postMessage(data)
                    }
                }
                // Messages without string data are dropped.
                message.data?.let { onBridgeMessage(it) }
            }
        }

    /**
     * Opens the bridge WebView for [url]. The URL's origin becomes the exact
     * `dynamicBridge` allowlist (Origin Lock). [promise] resolves at commitVisible, or
     * rejects with a structured `webview_*` error.
     */
    fun open(url: String, promise: Promise) {
        val activity = reactContext.currentActivity
        // Every failed open rejects and then releases, which fires onRelease, so this host is not
        // reused after a failed open.
        if (activity == null) {
            rejectHostMissing(promise)
            release()
            return
        }

        val uri = runCatching { Uri.parse(url) }.getOrNull()
        if (uri == null || !"https".equals(uri.scheme, ignoreCase = true) || uri.host.isNullOrEmpty()) {
            rejectInvalidUrl(promise, url)
            release()
            return
        }

        val origin = originOf(uri)
        expectedOrigin = origin

        // Without WEB_MESSAGE_LISTENER there is no origin-scoped channel, so the open is refused
        // instead of using a weaker fallback.
        if (!WebViewFeature.isFeatureSupported(WebViewFeature.WEB_MESSAGE_LISTENER)) {
            rejectUnsupported(promise)
            release()
            return
        }

        // Debug-only remote inspection.
        if ((activity.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
            // This is a process-wide static and stays on for every WebView in the process.
            WebView.setWebContentsDebuggingEnabled(true)
        }

        val webView = WebView(activity)

        // Per-instance cookie/storage partition.
        // Silently skipped on old System WebViews without MULTI_PROFILE (the bridge
        // still works, just without per-instance isolation on that device).
        if (WebViewFeature.isFeatureSupported(WebViewFeature.MULTI_PROFILE)) {
            // If this fails, profileName stays null, the WebView uses the default profile, and
            // teardown has nothing to delete. It is done before any other use of the WebView,
            // because a profile can only be set on an unused WebView.
            runCatching {
                val profileName = "$PROFILE_NAME_PREFIX$instanceId"
                ProfileStore.getInstance().getOrCreateProfile(profileName)
                WebViewCompat.setProfile(webView, profileName)
                this.profileName = profileName
            }
        }

        webView.settings.apply {
            javaScriptEnabled = true
            domStorageEnabled = true
            allowFileAccess = false
            allowContentAccess = false
            allowFileAccessFromFileURLs = false
            allowUniversalAccessFromFileURLs = false
            // HTTPS-only bridge load: block mixed content outright.
            mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW
            // Reject popup windows the page requests.
            javaScriptCanOpenWindowsAutomatically = false
            // Together with onCreateWindow returning false, window.open and target=_blank requests
            // are refused. They are not loaded into this WebView.
            setSupportMultipleWindows(true)
        }

        // Kept attached but invisible: marked hidden + disabled so it neither appears
        // on screen nor takes touches.
        webView.visibility = View.INVISIBLE
        // Disabled as well as invisible, so the 1x1 view never takes input.
        webView.isEnabled = false

        webView.webViewClient = DynamicWebViewClient(this)
        webView.webChromeClient = object : WebChromeClient() {
            override fun onCreateWindow(
                view: WebView?,
                isDialog: Boolean,
                isUserGesture: Boolean,
                resultMsg: Message?,
            ): Boolean = false
        }

        // dynamicBridge is injected only into frames whose origin matches exactly; for example, a
        // different port or scheme gets nothing. It is registered before loadUrl so the first
        // document already has it.
        WebViewCompat.addWebMessageListener(
            webView,
            BRIDGE_OBJECT_NAME,
            setOf(origin),
            webMessageListener,
        )

        // The same script is injected from onPageStarted when this feature is missing. The install
        // flag makes the two paths exclusive within one document.
        if (WebViewFeature.isFeatureSupported(WebViewFeature.DOCUMENT_START_SCRIPT)) {
            // Primary path: install the shim at document start for the pinned origin.
            // It forwards window.postMessage to native via the WebMessageListener, and
            // messages the host sends back are delivered to the shim's onmessage, which
            // re-dispatches them as MessageEvents so window.addEventListener('message', ...)
            // listeners work.
            WebViewCompat.addDocumentStartJavaScript(
                webView,
                BRIDGE_USER_SCRIPT,
                setOf(origin),
            )
        }

        (activity.window.decorView as ViewGroup).addView(webView, ViewGroup.LayoutParams(1, 1))
        // Stored before loadUrl so that client callbacks fired by the load find the WebView and
        // the pending promise.
        this.webView = webView
        pendingPromise = promise
        webView.loadUrl(url)
    }

    /**
     * Posts a message to the page via the JS reply proxy, or queues it until the
     * page's first main-frame message makes the proxy available. Safe to call anytime.
     */
    fun sendMessage(data: ReadableMap) {
        // Serialization happens outside the lock; only the proxy check and the queue append are
        // serialized.
        val json = readableMapToJsonString(data)
        synchronized(outboundLock) {
            val proxy = replyProxy
            if (proxy != null) {
                proxy.postMessage(json)
            } else {
                pendingOutbound.add(json)
            }
        }
    }

    /** Close/cancel before commitVisible: reject the pending open, then tear down. */
    fun close() {
        // Cleared before rejecting so that no other path can settle the same promise again.
        pendingPromise?.let {
            pendingPromise = null
            rejectCancelled(it)
        }
        teardown()
    }

    // --- callbacks from DynamicWebViewClient ----------------------------------------

    internal fun onCommitVisible() {
        // Only the first commit resolves; later commits find no pending promise.
        reactContext.runOnUiQueueThread {
            pendingPromise?.let {
                pendingPromise = null
                it.resolve(null)
            }
        }
    }

    internal fun onNavigationFailed(description: String?) {
        // Does not tear down; the WebView stays attached until close() is called.
        val promise = pendingPromise ?: return
        pendingPromise = null
        promise.reject(
            "webview_navigation_failed",
            description ?: "Navigation failed.",
            makeUserInfo(underlying = description),
        )
    }

    internal fun onHttpError(statusCode: Int) {
        val promise = pendingPromise ?: return
        pendingPromise = null
        // Stops the error page from loading further; the WebView itself is kept until close().
        webView?.stopLoading()
        promise.reject("webview_http_error", "HTTP $statusCode", makeUserInfo(statusCode = statusCode))
    }

    /**
     * Render-process loss always tears down, even after open has already resolved.
     */
    internal fun onRenderProcessGone() {
        pendingPromise?.let {
            pendingPromise = null
            it.reject(
                "webview_content_process_terminated",
                "WebView render process terminated.",
                makeUserInfo(),
            )
        }
        teardown()
    }

    internal fun onBridgeMessage(payload: String) {
        // Delivered on the UI queue thread rather than the listener's thread.
        reactContext.runOnUiQueueThread { onMessage(parseBridgePayload(payload)) }
    }

    // --- lifecycle -------------------------------------------------------------------

    private fun teardown() {
        // Makes teardown run once, so close() after a render crash, or a repeated close(), calls
        // onRelease only once.
        if (released) return
        released = true
        // Clearing the proxy stops sendMessage from posting to this page.
        synchronized(outboundLock) {
            replyProxy = null
            pendingOutbound.clear()
        }

        // Detached from its parent before destroy(), because a WebView should be removed from the
        // view hierarchy before it is destroyed.
        val webView = this.webView
        this.webView = null
        webView?.let { webView ->
            webView.stopLoading()
            (webView.parent as? ViewGroup)?.removeView(webView)
            webView.destroy()
        }

        // Drop the per-instance partition.
        profileName?.let { profileName ->
            this.profileName = null
            // Runs after destroy() because a profile cannot be deleted while a WebView still uses
            // it; any failure is swallowed.
            if (WebViewFeature.isFeatureSupported(WebViewFeature.MULTI_PROFILE)) {
                runCatching { ProfileStore.getInstance().deleteProfile(profileName) }
            }
        }
        // Called last so the owner only sees a fully torn-down host.
        onRelease()
    }

    private fun release() {
        teardown()
    }

    // --- helpers ---------------------------------------------------------------------

    private fun rejectInvalidUrl(promise: Promise, url: String) {
        promise.reject(
            "webview_invalid_url",
            "Invalid URL: $url",
            makeUserInfo(),
        )
    }

    private fun rejectHostMissing(promise: Promise) {
        promise.reject(
            "webview_no_host_view",
            "No foreground activity available to attach WebView.",
            makeUserInfo(),
        )
    }

    private fun rejectUnsupported(promise: Promise) {
        promise.reject(
            "webview_unsupported",
            "Android System WebView is too old to support the secure WaaS bridge. Please update Android System WebView.",
            makeUserInfo(),
        )
    }

    private fun rejectCancelled(promise: Promise) {
        promise.reject(
            "webview_cancelled",
            "WebView was closed before the load settled.",
            makeUserInfo(),
        )
    }

    /**
     * Each key is present only when its argument is non-null.
     */
    private fun makeUserInfo(statusCode: Int? = null, underlying: String? = null): WritableMap {
        val map = Arguments.createMap()
        if (statusCode != null) {
            map.putInt(USER_INFO_STATUS_CODE_KEY, statusCode)
        }
        if (underlying != null) {
            map.putString(USER_INFO_UNDERLYING_KEY, underlying)
        }
        return map
    }

    private companion object {
        const val BRIDGE_OBJECT_NAME = "dynamicBridge"
    }
}

/** The `window.dynamicBridge` channel name. */
private const val BRIDGE_INTERFACE_NAME = "dynamicBridge"

/** Name prefix of the ProfileStore profiles created for WebView hosts. */
const val PROFILE_NAME_PREFIX = "dynamic-waas-"

private const val USER_INFO_STATUS_CODE_KEY = "DynamicWebViewStatusCode"
private const val USER_INFO_UNDERLYING_KEY = "DynamicWebViewUnderlying"

/**
 * Native `postMessage` shim + `MessageEvent` delivery.
 *
 * Overrides `window.postMessage` to forward JSON through `window.dynamicBridge`, and routes
 * messages from native back in as a real `message` MessageEvent via `dispatchEvent`.
 */
const val BRIDGE_USER_SCRIPT = """
(function () {
  if (window.__dynamicBridgeInstalled) { return; }
  window.__dynamicBridgeInstalled = true;

  var post = function (data) {
    try {
      var json = typeof data === 'string' ? data : JSON.stringify(data);
      // Injected by the native WebMessageListener for the pinned origin; present
      // by the time the page posts.
      window.dynamicBridge.postMessage(json);
    } catch (e) {}
  };

  try {
    Object.defineProperty(window, 'postMessage', {
      configurable: true,
      writable: true,
      value: function (data, targetOrigin, transfer) { post(data); }
    });
  } catch (e) {
    try { window.postMessage = function (d) { post(d); }; } catch (_) {}
  }

  var deliver = function (event) {
    try {
      var payload = JSON.parse(event.data);
      window.dispatchEvent(new MessageEvent('message', {
        data: payload,
        origin: window.location.origin,
        source: window
      }));
    } catch (e) {}
  };

  // window.dynamicBridge is normally present at document start; retry briefly if
  // the listener object has not been injected yet.
  var wire = function () {
    if (!window.dynamicBridge) { return false; }
    window.dynamicBridge.onmessage = deliver;
    return true;
  };
  if (!wire()) {
    var tries = 0;
    var timer = setInterval(function () {
      if (wire() || ++tries > 50) { clearInterval(timer); }
    }, 10);
  }
})();
"""

/**
 * Canonical `scheme://host[:port]` origin of [uri], eliding the default https port 443.
 */
fun originOf(uri: Uri): String {
  val scheme = uri.scheme?.lowercase()
  val port = uri.port
  val authority = if (port != -1 && !(scheme == "https" && port == 443)) "${uri.host}:$port" else uri.host
  return "$scheme://$authority"
}

/**
 * Parse a bridge payload into a structured map/array (JSON object/array), else the raw
 * string. Falls back to the raw string when the JSON is malformed.
 */
internal fun parseBridgePayload(payload: String): Any =
  runCatching {
    // Only the first non-blank character picks the parse; a JSON string, number or boolean payload
    // is returned unchanged as a raw string.
    val trimmed = payload.trim()
    when {
      // A malformed object or array throws here, and getOrDefault then returns the original
      // untrimmed payload.
      trimmed.startsWith("{") -> jsonObjectToWritableMap(JSONObject(trimmed))
      trimmed.startsWith("[") -> jsonArrayToWritableArray(JSONArray(trimmed))
      else -> payload
    }
  }.getOrDefault(payload)

/** Serialize a structured bridge payload back to a JSON wire string for postMessage. */
internal fun readableMapToJsonString(map: ReadableMap): String =
  mapToJson(map.toHashMap()).toString()

/** Recursive plain-Map → JSON that preserves nulls (`JSONObject.NULL`), unlike the
 * collection constructors which silently drop null values. Non-collections pass through. */
private fun mapToJson(value: Any?): Any =
  when (value) {
    // Null maps to JSONObject.NULL so the key survives as JSON null instead of vanishing from the
    // output.
    null -> JSONObject.NULL
    is Map<*, *> -> JSONObject().apply { for ((k, v) in value) put(k.toString(), mapToJson(v)) }
    is List<*> -> JSONArray().apply { for (v in value) put(mapToJson(v)) }
    else -> value
  }

private fun jsonObjectToWritableMap(obj: JSONObject): WritableMap {
  val map = Arguments.createMap()
  val keys = obj.keys()
  while (keys.hasNext()) {
    val key = keys.next()
    // Longs become doubles, so integers above 2^53 lose precision. Values of any other type are
    // skipped, which leaves the key absent from the map.
    when (val value = obj.opt(key)) {
      null, JSONObject.NULL -> map.putNull(key)
      is JSONObject -> map.putMap(key, jsonObjectToWritableMap(value))
      is JSONArray -> map.putArray(key, jsonArrayToWritableArray(value))
      is Boolean -> map.putBoolean(key, value)
      is Int -> map.putInt(key, value)
      is Long -> map.putDouble(key, value.toDouble()) // numbers come through as double
      is Double -> map.putDouble(key, value)
      is String -> map.putString(key, value)
      else -> {}
    }
  }
  return map
}

private fun jsonArrayToWritableArray(arr: JSONArray): WritableArray {
  val array = Arguments.createArray()
  for (i in 0 until arr.length()) {
    // Unsupported element types push nothing, so later elements shift to lower indexes rather than
    // leaving a null gap.
    when (val value = arr.opt(i)) {
      null, JSONObject.NULL -> array.pushNull()
      is JSONObject -> array.pushMap(jsonObjectToWritableMap(value))
      is JSONArray -> array.pushArray(jsonArrayToWritableArray(value))
      is Boolean -> array.pushBoolean(value)
      is Int -> array.pushInt(value)
      is Long -> array.pushDouble(value.toDouble())
      is Double -> array.pushDouble(value)
      is String -> array.pushString(value)
      else -> {}
    }
  }
  return array
}
