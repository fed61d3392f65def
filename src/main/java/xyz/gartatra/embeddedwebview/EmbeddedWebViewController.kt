package xyz.gartatra.embeddedwebview

import android.annotation.SuppressLint
import android.content.pm.ApplicationInfo
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import android.net.http.SslError
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.view.View
import android.view.ViewGroup
import android.webkit.RenderProcessGoneDetail
import android.webkit.SslErrorHandler
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout
import androidx.webkit.JavaScriptReplyProxy
import androidx.webkit.WebMessageCompat
import androidx.webkit.WebViewCompat
import androidx.webkit.WebViewFeature
import expo.modules.kotlin.AppContext
import org.json.JSONObject
import java.util.UUID

private const val NAVIGATION_DECISION_TIMEOUT_MS: Long = 5_000L
private const val SCRIPT_HANDLER_NAME = "DynamicEmbeddedWebView"

/**
 * Single-instance WebView controller hosting one composite overlay WebView.
 *
 *  - `attach(...)` registers an emit closure.
 *  - The WebView is created lazily on the first `setUrl` call and mounted
 *    on top of the current activity as a full-bleed overlay.
 *  - `setVisible(false)` hides the WebView WITHOUT tearing it down so that
 *    cookies / localStorage persist across visibility toggles.
 *  - `destroy()` fully tears the overlay down.
 */
internal object EmbeddedWebViewController {
  /**
   * Emit closure installed by [attach] and cleared by [detach]; while it is
   * `null` no event flows.
   */
  private var eventEmitter: ((String, Map<String, Any?>) -> Unit)? = null
  private var emitterToken: UUID? = null

  private var appContext: AppContext? = null
  private var webView: WebView? = null
  private var overlayContainer: FrameLayout? = null

  private val mainHandler = Handler(Looper.getMainLooper())
  /**
   * Keyed by the same request id as `pendingTimeouts`. Both entries are added together and removed
   * together.
   */
  private val pendingNavigationUrls = mutableMapOf<String, String>() // requestId -> url
  private val pendingTimeouts = mutableMapOf<String, Runnable>()

  /** After the user allows a navigation we add it here so the next
   *  shouldOverrideUrlLoading for the same URL passes through. */
  private var bypassUrl: String? = null

  /** Origin of the URL passed to `setUrl`; the first main-frame navigation
   *  to this origin passes through without asking the listener. */
  private var preApprovedOrigin: String? = null
  private var debuggingEnabled = false

  // -- Lifecycle ------------------------------------------------------------

  /**
   * Registers the emit closure and returns an opaque `UUID` token so a
   * subsequent [detach] can clear it without disturbing a freshly-attached
   * replacement.
   */
  fun attach(context: AppContext, emitter: (String, Map<String, Any?>) -> Unit): UUID {
    val token = UUID.randomUUID()
    appContext = context
    eventEmitter = emitter
    emitterToken = token
    return token
  }

  fun detach(token: UUID) {
    // A stale token from an earlier `attach` leaves the current emitter in place. `appContext` is
    // kept either way.
    if (emitterToken == token) {
      eventEmitter = null
      emitterToken = null
    }
  }

  // -- WebView lifecycle ----------------------------------------------------

  fun setUrl(url: String) = runOnMain {
    if (!isValidUrl(url)) {
      emitLoadError(url, -1, "EmbeddedWebViewInvalidUrl", "Invalid URL: $url", true)
      return@runOnMain
    }
    val view = ensureWebView() ?: run {
      emitLoadError(url, 0, "EmbeddedWebViewNoActivity", "No current activity available to host the embedded webview", true)
      return@runOnMain
    }
    // Mint the origin token so the very next main-frame navigation matches it.
    preApprovedOrigin = Uri.parse(url).let(::originString)
    view.loadUrl(url)
  }

  fun setVisible(visible: Boolean) = runOnMain {
    // Creates and mounts the overlay if none exists, so calling this before `setUrl` shows an
    // empty transparent WebView.
    ensureWebView() ?: return@runOnMain
    updateVisibility(visible)
  }

  fun setDebuggingEnabled(enabled: Boolean) = runOnMain {
    debuggingEnabled = enabled
    // The stored flag is applied again when the next WebView is created.
    WebView.setWebContentsDebuggingEnabled(enabled)
  }

  fun destroy() = runOnMain { teardown() }

  fun postMessage(message: String) = runOnMain {
    val view = webView ?: return@runOnMain
    // `JSONObject.quote` escapes the message into a JS string literal. A `"` in the message
    // becomes `\"`, so it cannot end the literal.
    val script = "window.dispatchEvent(new MessageEvent('message', { data: ${JSONObject.quote(message)} }));"
    view.evaluateJavascript(script, null)
  }

  fun respondToShouldStartLoad(id: String, allow: Boolean) = runOnMain {
    // Removing the entry first makes unknown, expired or repeated ids a no-op. A denied request is
    // simply dropped, because the original navigation was already cancelled by returning `true`.
    val url = pendingNavigationUrls.remove(id) ?: return@runOnMain
    pendingTimeouts.remove(id)?.let(mainHandler::removeCallbacks)
    if (allow) {
      // Set before `loadUrl` so the `shouldOverrideUrlLoading` check for this URL passes instead
      // of asking the listener again.
      bypassUrl = url
      webView?.loadUrl(url)
    }
  }

  // -- Private helpers ------------------------------------------------------

  private fun emitLoadError(url: String, code: Int, domain: String, description: String, isProvisional: Boolean) {
    eventEmitter?.invoke(
      "onLoadError",
      mapOf(
        "url" to url,
        "code" to code,
        "domain" to domain,
        "description" to description,
        "isProvisional" to isProvisional,
      ),
    )
  }

  @SuppressLint("SetJavaScriptEnabled")
  private fun ensureWebView(): WebView? {
    webView?.let { return it }
    val activity = appContext?.currentActivity ?: return null
    // The debugging flag is process-wide and is set before each WebView is created.
    WebView.setWebContentsDebuggingEnabled(debuggingEnabled)

    val view = WebView(activity)
    view.setBackgroundColor(Color.TRANSPARENT)
    view.settings.apply {
      javaScriptEnabled = true
      domStorageEnabled = true // localStorage
      databaseEnabled = true
      mediaPlaybackRequiresUserGesture = false
      allowFileAccess = false
      allowContentAccess = false
      setSupportMultipleWindows(false)
    }

    // Injected into every frame, but only the main frame's messages are passed on (see JsBridge).
    // Without WEB_MESSAGE_LISTENER no frame-aware channel exists, so no bridge is installed.
    if (WebViewFeature.isFeatureSupported(WebViewFeature.WEB_MESSAGE_LISTENER)) {
      WebViewCompat.addWebMessageListener(view, SCRIPT_HANDLER_NAME, setOf("*"), JsBridge())
    }
    view.webViewClient = NavigationClient()
    view.webChromeClient = NoPopupWebChromeClient()

    // Full-bleed overlay container as a FrameLayout child of the activity's
    // decor view; the WebView fills the entire screen rect.
    val container = FrameLayout(activity).apply {
      setBackgroundColor(Color.TRANSPARENT)
      addView(view, FrameLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT,
        ViewGroup.LayoutParams.MATCH_PARENT,
      ))
      // Hidden until `setVisible(true)` is called — the WebView can still
      // load while hidden so the first show is instant.
      visibility = View.INVISIBLE
    }
    (activity.window.decorView as ViewGroup).addView(
      container,
      ViewGroup.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT,
        ViewGroup.LayoutParams.MATCH_PARENT,
      ),
    )

    overlayContainer = container
    webView = view
    return view
  }

  private fun updateVisibility(visible: Boolean) {
    val container = overlayContainer ?: return
    // `INVISIBLE` rather than removal keeps the WebView attached, so its page and storage survive
    // hiding.
    container.visibility = if (visible) View.VISIBLE else View.INVISIBLE
    if (visible) {
      // `bringToFront` keeps the WebView above any sibling views mounted
      // since the overlay was added.
      container.bringToFront()
      container.parent?.let { parent ->
        (parent as? View)?.invalidate()
      }
      container.requestFocus()
    }
  }

  private fun teardown() {
    overlayContainer?.let { container ->
      (container.parent as? ViewGroup)?.removeView(container)
      container.removeAllViews()
    }
    webView?.let { view ->
      view.stopLoading()
      try {
        WebViewCompat.removeWebMessageListener(view, SCRIPT_HANDLER_NAME)
      } catch (e: Exception) {
        // Ignored: the WebView is destroyed right after.
      }
      view.webChromeClient = null
      view.destroy()
    }
    overlayContainer = null
    webView = null
    pendingNavigationUrls.clear()
    // Pending timeouts are cancelled so none emits a timeout error after teardown.
    pendingTimeouts.values.forEach(mainHandler::removeCallbacks)
    pendingTimeouts.clear()
    bypassUrl = null
    preApprovedOrigin = null
  }

  /**
   * Runs inline on the main thread and posts otherwise. A caller off the main thread returns
   * before the action has run. All controller state is only touched on the main thread.
   */
  private fun runOnMain(action: () -> Unit) {
    if (Looper.myLooper() == Looper.getMainLooper()) action()
    else mainHandler.post(action)
  }

  private val allowsHttpScheme: Boolean
    get() {
      // `http` is permitted only when the app is debuggable. Without a React context it is always
      // refused.
      val applicationInfo = appContext?.reactContext?.applicationInfo ?: return false
      return (applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE) != 0
    }

  /**
   * Returns whether `url` looks navigable enough to land in `WebView.loadUrl`.
   * Rejects empty / whitespace-only strings and strings whose scheme is missing
   * (so callers using `setUrl` with no scheme get a load-error rather than a
   * silent no-op).
   */
  private fun isValidUrl(url: String): Boolean {
    if (url.isBlank()) return false
    val uri = runCatching { Uri.parse(url) }.getOrNull() ?: return false
    // A string with no scheme such as `example.com` parses with a null scheme and is rejected
    // here.
    return !uri.scheme.isNullOrBlank()
  }

  /** `scheme://host[:port]`, omitting the default port of http / https. */
  private fun originString(uri: Uri?): String? {
    val scheme = uri?.scheme ?: return null
    val host = uri.host ?: return null
    val port = uri.port
    return if (port != -1 && !(scheme == "https" && port == 443) && !(scheme == "http" && port == 80)) {
      "$scheme://$host:$port"
    } else {
      "$scheme://$host"
    }
  }

  // MARK: - JS bridge

  private class JsBridge : WebViewCompat.WebMessageListener {
    override fun onPostMessage(view: WebView, message: WebMessageCompat, sourceOrigin: Uri, isMainFrame: Boolean, replyProxy: JavaScriptReplyProxy) {
      // A subframe, such as a third-party iframe, is not the page the app approved: its messages
      // are dropped, as are messages without string data.
      if (isMainFrame) message.data?.let(::postMessage)
    }

    fun postMessage(message: String) {
      // Posted to the main thread's queue, and the emitter is read when the event is delivered.
      mainHandler.post {
        eventEmitter?.invoke("onMessage", mapOf("message" to message))
      }
    }
  }

  // MARK: - Navigation

  /**
   * WebViewClient implementation: only top-frame navigations are forwarded,
   * scheme gating rejects non-`https://` (except in debuggable builds, which
   * also permit `http://`), and non-top-frame loads are silently allowed.
   */
  private class NavigationClient : WebViewClient() {
    override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
      val urlString = request.url.toString()
      val scheme = request.url.scheme?.lowercase()
      val allowsHttp = allowsHttpScheme

      // Only act on main-frame navigation requests. `isForMainFrame` is false
      // for sub-resources, fetch/XHR, iframes, and Service-Worker fetches —
      // ignoring those keeps the WebView from emitting a flood of
      // navigation events for every page resource.
      if (!request.isForMainFrame) {
        // `false` lets the WebView load the request itself, with no event.
        return false
      }

      // A one-shot pass: it matches only the exact URL string and is cleared on first use, so a
      // later navigation to the same URL asks the listener again.
      if (urlString == bypassUrl) {
        // The listener allowed this URL; let WebKit/Chromium take over.
        bypassUrl = null
        return false
      }

      if (scheme != "https" && !(allowsHttp && scheme == "http")) {
        // A blocked scheme also drops the pending pre-approval, so a later navigation to that
        // origin must be approved by the listener.
        preApprovedOrigin = null
        emitLoadError(urlString, -1, "EmbeddedWebViewBlockedScheme", "Blocked navigation to disallowed scheme: $urlString", isProvisional = true)
        return true
      }

      // The first navigation to the origin set up by `setUrl` passes through
      // unmodified. Everything else surfaces to the JS listener.
      if (preApprovedOrigin != null && preApprovedOrigin == originString(request.url)) {
        preApprovedOrigin = null
        // The approval is consumed here. `bypassUrl` is also set, so a repeated check for this
        // same URL passes once more without asking.
        bypassUrl = urlString
        return false
      }

      // Decision needed — bridge pauses the navigation and waits for
      // `respondToShouldStartLoad(id, allow)`.
      val requestId = UUID.randomUUID().toString()
      pendingNavigationUrls[requestId] = urlString
      // Fires only if the id is still pending. If the listener already answered, the entry is gone
      // and nothing is emitted. After expiry, a late `respondToShouldStartLoad` finds no URL and
      // is ignored, so the navigation stays cancelled.
      val timeout = Runnable {
        pendingNavigationUrls.remove(requestId)?.let {
          pendingTimeouts.remove(requestId)
          emitLoadError(urlString, -1, "EmbeddedWebViewNavigationTimeout", "Navigation decision timed out after ${NAVIGATION_DECISION_TIMEOUT_MS}ms", isProvisional = true)
        }
      }
      pendingTimeouts[requestId] = timeout
      mainHandler.postDelayed(timeout, NAVIGATION_DECISION_TIMEOUT_MS)

      // With no emitter attached, nobody is asked, and the request can only end through the
      // timeout.
      eventEmitter?.invoke(
        "onShouldStartLoad",
        mapOf(
          "id" to requestId,
          "url" to urlString,
          "isTopFrame" to true,
        ),
      )
      // `true` cancels this navigation. If allowed, it is reissued by `respondToShouldStartLoad`.
      return true
    }

    override fun onPageStarted(view: WebView, url: String?, favicon: Bitmap?) {
      super.onPageStarted(view, url, favicon)
      // Inject a `window.ReactNativeWebView` alias that forwards into the
      // `DynamicEmbeddedWebView` JS bridge.
      val script = "(function() {" +
        "if (window.ReactNativeWebView) return;" +
        "window.ReactNativeWebView = {" +
        "postMessage: function(message) {" +
        "window.DynamicEmbeddedWebView.postMessage(message);" +
        "}" +
        "};" +
        "})();"
      // Runs on every page start because each new page has a fresh `window`. The guard keeps an
      // alias the page already defined.
      view.evaluateJavascript(script, null)
      eventEmitter?.invoke("onLoadStart", mapOf("url" to (url ?: "")))
    }

    override fun onPageCommitVisible(view: WebView, url: String?) {
      // Emits `onLoad` once the new page's content is about to be drawn;
      // the consumer can use it to decide when to call `setVisible(true)`.
      super.onPageCommitVisible(view, url)
      eventEmitter?.invoke("onLoad", mapOf("url" to (url ?: "")))
    }

    override fun onPageFinished(view: WebView, url: String?) {
      super.onPageFinished(view, url)
      eventEmitter?.invoke("onLoadEnd", mapOf("url" to (url ?: "")))
    }

    override fun onReceivedError(view: WebView, request: WebResourceRequest, error: WebResourceError) {
      // Only report main-frame load errors — sub-resource failures
      // (third-party scripts, tracking pixels, etc.) are not reported.
      if (!request.isForMainFrame) return
      val url = request.url.toString()
      val code = error.errorCode
      val description = error.description?.toString().orEmpty()
      emitLoadError(url, code, "EmbeddedWebViewLoadError", description, isProvisional = true)
    }

    override fun onReceivedHttpError(view: WebView, request: WebResourceRequest, errorResponse: WebResourceResponse) {
      // Same rationale as `onReceivedError` — main-frame only.
      if (!request.isForMainFrame) return
      val url = request.url.toString()
      val status = errorResponse.statusCode
      emitLoadError(
        url,
        status,
        "EmbeddedWebViewHttpError",
        errorResponse.reasonPhrase ?: "HTTP ${errorResponse.statusCode}",
        isProvisional = false,
      )
    }

    override fun onReceivedSslError(view: WebView, handler: SslErrorHandler, error: SslError) {
      // Cancel the load and surface a structured `onLoadError` so the
      // consumer can show a useful error rather than a blank page.
      handler.cancel()
      // `error.url` can be null, so the current page URL, or an empty string, is reported instead.
      val url = error.url ?: view.url.orEmpty()
      emitLoadError(url, error.primaryError, "EmbeddedWebViewSslError", "SSL error: ${error.primaryError}", isProvisional = true)
    }

    override fun onRenderProcessGone(view: WebView, detail: RenderProcessGoneDetail): Boolean {
      // The WebView content process crashed (or was killed by the OS).
      // Surface as a structured load error and tear down; the next
      // `setUrl` will recreate the WebView. Return `true` so we don't
      // crash the host app too.
      val url = view.url.orEmpty()
      emitLoadError(url, -1, "EmbeddedWebViewProcessTerminated", "WebContent process terminated", isProvisional = false)
      // Runs inline when already on the main thread. The next `setUrl` builds a new WebView
      // because `webView` is then null.
      runOnMain {
        teardown()
      }
      return true
    }
  }

  private class NoPopupWebChromeClient : WebChromeClient() {
    override fun onCreateWindow(
      view: WebView,
      isDialog: Boolean,
      isUserGesture: Boolean,
      resultMsg: Message?,
    ): Boolean = false // multi-window blocked
  }

}
