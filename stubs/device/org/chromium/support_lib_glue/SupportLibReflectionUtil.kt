// Stand-in for the System WebView's support-library glue (the renderer's side of androidx.webkit),
// which Robolectric does not have. androidx.webkit looks this class up by name in WebView's class
// loader, which xyz.gartatra.stubs.ShadowSystemWebView points here. It keeps real bookkeeping of
// what native code registers on each WebView and of the profile store; [postFromPage] plays a page.
package org.chromium.support_lib_glue

import android.net.Uri
import android.webkit.WebView
import org.chromium.support_lib_boundary.WebMessageListenerBoundaryInterface
import org.chromium.support_lib_boundary.util.BoundaryInterfaceReflectionUtil
import org.chromium.support_lib_boundary.util.Features
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowWebView
import java.lang.reflect.InvocationHandler
import java.lang.reflect.Method
import java.util.WeakHashMap
import java.util.concurrent.Callable

object SupportLibReflectionUtil {
  private const val DEFAULT_PROFILE = "Default"
  private val profiles = linkedSetOf(DEFAULT_PROFILE)
  private val webViews = WeakHashMap<WebView, WebViewState>()

  /** What native code registered on one WebView. */
  class WebViewState {
    val listeners = mutableListOf<Listener>()
    val documentStartScripts = mutableListOf<Pair<String, List<String>>>()
    var profile = DEFAULT_PROFILE
  }

  class Listener(val jsObjectName: String, val allowedOriginRules: List<String>, val handler: InvocationHandler)

  /** One page document's reply proxy: records what native code posts back to the page. */
  class PageReply {
    val posted = mutableListOf<String>()
    private var peer: Any? = null
    internal val handler = boundary { method, args ->
      when (method.name) {
        "getOrCreatePeer" -> peer ?: (args[0] as Callable<*>).call().also { peer = it }
        "postMessage" -> posted.add(args[0] as String)
        else -> unsupported(method)
      }
    }
  }

  @JvmStatic
  fun createWebViewProviderFactory(): InvocationHandler = boundary { method, args ->
    when (method.name) {
      // Profiles need a multi-process WebView, as every current device has.
      "getSupportedFeatures" -> arrayOf(
        Features.WEB_MESSAGE_LISTENER, Features.DOCUMENT_START_SCRIPT, Features.MULTI_PROFILE, Features.MULTI_PROCESS_QUERY,
      )
      "getStatics" -> boundary { m, _ -> if (m.name == "isMultiProcessEnabled") true else unsupported(m) }
      "createWebView" -> webViewProvider(args[0] as WebView)
      "getProfileStore" -> profileStore
      else -> unsupported(method)
    }
  }

  fun state(webView: WebView): WebViewState = webViews.getOrPut(webView) { WebViewState() }

  /**
   * The page at [origin] posts [text]: each listener on [webView] whose allowed origin rules match
   * receives it with [reply] as its reply proxy. Returns how many listeners received it.
   */
  fun postFromPage(webView: WebView, origin: String, isMainFrame: Boolean, text: String, reply: PageReply): Int {
    val message = boundary { method, _ ->
      when (method.name) {
        "getData" -> text
        "getPorts" -> arrayOf<InvocationHandler>()
        else -> unsupported(method)
      }
    }
    val receivers = state(webView).listeners.filter { listener ->
      listener.allowedOriginRules.any { it == "*" || it == origin }
    }
    for (listener in receivers) {
      BoundaryInterfaceReflectionUtil.castToSuppLibClass(WebMessageListenerBoundaryInterface::class.java, listener.handler)!!
        .onPostMessage(webView, message, Uri.parse(origin), isMainFrame, reply.handler)
    }
    return receivers.size
  }

  private fun webViewProvider(webView: WebView) = boundary { method, args ->
    val state = state(webView)
    when (method.name) {
      "addWebMessageListener" -> {
        @Suppress("UNCHECKED_CAST")
        state.listeners += Listener(args[0] as String, (args[1] as Array<String>).toList(), args[2] as InvocationHandler)
      }
      "addDocumentStartJavaScript" -> {
        @Suppress("UNCHECKED_CAST")
        val script = args[0] as String to (args[1] as Array<String>).toList()
        state.documentStartScripts += script
        boundary { m, _ -> if (m.name == "remove") state.documentStartScripts.remove(script) else unsupported(m) }
      }
      "setProfile" -> {
        profiles += args[0] as String
        state.profile = args[0] as String
      }
      else -> unsupported(method)
    }
  }

  /** Profiles by name; the default one, and one a live WebView uses, can't be deleted. */
  private val profileStore = boundary { method, args ->
    val name = args.getOrNull(0) as String?
    when (method.name) {
      "getOrCreateProfile" -> profile(name!!.also { profiles += it })
      "getProfile" -> if (name in profiles) profile(name!!) else null
      "getAllProfileNames" -> profiles.toList()
      "deleteProfile" -> {
        val inUse = webViews.any { (webView, state) ->
          state.profile == name && !Shadow.extract<ShadowWebView>(webView).wasDestroyCalled()
        }
        check(name != DEFAULT_PROFILE && !inUse) { "Profile $name is in use" }
        profiles.remove(name)
      }
      else -> unsupported(method)
    }
  }

  private fun profile(name: String) = boundary { method, _ ->
    if (method.name == "getName") name else unsupported(method)
  }

  private fun boundary(body: (Method, Array<Any?>) -> Any?) = InvocationHandler { proxy, method, args ->
    when (method.name) {
      "hashCode" -> System.identityHashCode(proxy)
      "equals" -> proxy === args[0]
      "toString" -> "stand-in ${method.declaringClass.simpleName}"
      else -> body(method, args ?: arrayOf())
    }
  }

  /**
   * Any boundary method not listed throws here, where the glue in a real WebView implements it.
   */
  private fun unsupported(method: Method): Nothing =
    throw UnsupportedOperationException("${method.name} is not played by this stand-in")
}
