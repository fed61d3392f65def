/*
 * Tests the Expo embedded WebView through its holder. Each call idles the main looper, the test
 * plays the renderer through the WebView's client, and assertions read the Expo events the host
 * records. The WebView is found inside the overlay on the window, and a cancelled navigation is
 * shouldOverrideUrlLoading returning true.
 */
package xyz.gartatra.embeddedwebview

import android.content.pm.ApplicationInfo.FLAG_DEBUGGABLE
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import org.chromium.support_lib_glue.SupportLibReflectionUtil
import org.chromium.support_lib_glue.SupportLibReflectionUtil.PageReply
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import xyz.gartatra.AppHost
import xyz.gartatra.RecordingPromise
import xyz.gartatra.renderProcessCrash
import xyz.gartatra.request
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class EmbeddedWebViewModuleTest {
  private val host = AppHost()
  private val module = host.expoModule(EmbeddedWebViewModule())
  private val url = "https://app.example/start"

  /** The controller lives for the process: leave it destroyed. */
  @After fun destroy() {
    // The destroy call goes first, while the holder is still live; the host closes last, releasing
    // its static mock.
    call("destroy")
    module.destroy()
    host.close()
  }

  private fun call(function: String, vararg args: Any?) =
    RecordingPromise().also { module.call(function, *args, promise = it) }.also { host.idle() }

  /**
   * The WebView sits one level down, inside the overlay; the result is null when none is attached.
   */
  private fun webView() = host.attachedViews().filterIsInstance<ViewGroup>()
    .flatMap { container -> (0 until container.childCount).map(container::getChildAt) }
    .filterIsInstance<WebView>().singleOrNull()

  private fun navigate(to: String) = webView()!!.let { shadowOf(it).webViewClient.shouldOverrideUrlLoading(it, request(to)) }

  private fun events(name: String) = host.expoEvents.filter { it.first == name }.map { it.second!! }

  @Test fun loadsAPageAndReportsItsEvents() {
    // setUrl resolves at once, and the overlay stays invisible until setVisible(true).
    assertEquals(1, call("setUrl", url).settled)
    val view = webView()!!
    assertEquals(url, shadowOf(view).lastLoadedUrl)
    assertEquals(View.INVISIBLE, (view.parent as View).visibility)
    call("setVisible", true)
    assertEquals(View.VISIBLE, (view.parent as View).visibility)
    call("setDebuggingEnabled", true)

    // Navigating to the URL just set passes, and passes again when repeated.
    assertFalse(navigate(url))
    assertFalse(navigate(url))
    val client = shadowOf(view).webViewClient
    client.onPageStarted(view, url, null)
    // onPageStarted runs a script in the page that defines window.ReactNativeWebView.
    assertTrue(shadowOf(view).lastEvaluatedJavascript.contains("window.ReactNativeWebView"))
    client.onPageCommitVisible(view, url)
    client.onPageFinished(view, url)
    assertEquals(listOf("onLoadStart", "onLoad", "onLoadEnd"), host.expoEvents.map { it.first })
    assertEquals(mapOf("url" to url), host.expoEvents.last().second)

    call("setVisible", false)
    assertEquals(View.INVISIBLE, (view.parent as View).visibility)
    call("destroy")
    assertEquals(null, webView())
    assertTrue(shadowOf(view).wasDestroyCalled())
  }

  @Test fun reportsUrlsItCannotLoad() {
    // With no scheme, no WebView is built, and the error has code -1.
    call("setUrl", "app.example/start")
    assertEquals(null, webView())
    val invalid = events("onLoadError").single()
    assertEquals(listOf(-1, "EmbeddedWebViewInvalidUrl"), listOf(invalid["code"], invalid["domain"]))
    // Without a current activity, setUrl reports EmbeddedWebViewNoActivity.
    host.context.onHostDestroy()
    call("setUrl", url)
    assertEquals("EmbeddedWebViewNoActivity", events("onLoadError").last()["domain"])
  }

  @Test fun asksBeforeNavigatingAwayAndReloadsOnceAllowed() {
    call("setUrl", url)
    assertFalse(navigate(url))
    assertTrue(navigate("https://app.example/other"))
    assertTrue(navigate("https://pay.example/checkout"))
    // Both navigations away are cancelled and asked about, and each ask carries id, url and
    // isTopFrame.
    val (first, second) = events("onShouldStartLoad")
    assertEquals(mapOf("id" to first["id"], "url" to "https://app.example/other", "isTopFrame" to true), first)

    call("respondToShouldStartLoad", first["id"], true)
    call("respondToShouldStartLoad", second["id"], false)
    assertEquals("https://app.example/other", shadowOf(webView()!!).lastLoadedUrl)
    // An approved URL passes once, and the next navigation to it asks again. Answering the old id
    // adds nothing, so there are still three asks.
    assertFalse(navigate("https://app.example/other"))
    assertTrue(navigate("https://app.example/other"))
    call("respondToShouldStartLoad", first["id"], true)
    assertEquals(3, events("onShouldStartLoad").size)
    // A subframe http navigation is not overridden.
    assertFalse(webView()!!.let { shadowOf(it).webViewClient.shouldOverrideUrlLoading(it, request("http://ads.example/", false)) })

    assertTrue(navigate("https://app.example/late"))
    val late = events("onShouldStartLoad").last()
    // Asks time out at 5000 ms. Nothing expires at 4999 ms, and 1 ms more expires both unanswered
    // asks: the third one, for other, and the one for late.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(4_999))
    assertTrue(events("onLoadError").isEmpty())
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1))
    val timeouts = events("onLoadError")
    assertEquals(listOf("https://app.example/other", "https://app.example/late"), timeouts.map { it["url"] })
    assertEquals(setOf("EmbeddedWebViewNavigationTimeout"), timeouts.map { it["domain"] }.toSet())
    // An answer after the timeout loads nothing, so the last loaded URL stays other.
    call("respondToShouldStartLoad", late["id"], true)
    assertEquals("https://app.example/other", shadowOf(webView()!!).lastLoadedUrl)
  }

  @Test fun blocksSchemesOtherThanHttps() {
    call("setUrl", url)
    // The http and intent schemes are cancelled and reported as BlockedScheme errors.
    assertTrue(navigate("http://app.example/start"))
    assertTrue(navigate("intent://scan#Intent;end"))
    assertEquals(listOf("EmbeddedWebViewBlockedScheme"), events("onLoadError").map { it["domain"] }.distinct())
    assertTrue("https://app.example/start is no longer pre-approved", navigate(url))

    val info = host.context.applicationInfo
    info.flags = info.flags or FLAG_DEBUGGABLE
    try {
      assertTrue(navigate("http://localhost:8081/"))
      assertEquals("http://localhost:8081/", events("onShouldStartLoad").last()["url"])
      assertEquals(2, events("onLoadError").size)
    } finally {
      info.flags = info.flags and FLAG_DEBUGGABLE.inv()
    }
  }

  @Test fun passesMessagesBetweenPageAndModule() {
    call("setUrl", url)
    assertEquals(1, SupportLibReflectionUtil.postFromPage(webView()!!, "https://app.example", true, "{\"a\":1}", PageReply()))
    // A third-party iframe in the page reaches the bridge object, but its message is dropped.
    assertEquals(1, SupportLibReflectionUtil.postFromPage(webView()!!, "https://ads.example", false, "{\"b\":2}", PageReply()))
    host.idle()
    assertEquals(listOf(mapOf("message" to "{\"a\":1}")), events("onMessage"))

    // postMessage escapes the text as a JSON string literal inside the dispatched MessageEvent.
    call("postMessage", "say \"hi\"")
    assertEquals(
      "window.dispatchEvent(new MessageEvent('message', { data: \"say \\\"hi\\\"\" }));",
      shadowOf(webView()!!).lastEvaluatedJavascript,
    )
  }

  @Test fun keepsANewerEmitterAndRebuildsAfterRenderProcessLoss() {
    // A second holder is made and then the first is destroyed; events still arrive afterwards.
    val newer = host.expoModule(EmbeddedWebViewModule())
    module.destroy()
    call("setUrl", url)
    val view = webView()!!
    // Losing the renderer is handled and reported, and the WebView is removed; a later setUrl
    // builds a new one.
    assertTrue(shadowOf(view).webViewClient.onRenderProcessGone(view, renderProcessCrash()))
    assertEquals("EmbeddedWebViewProcessTerminated", events("onLoadError").single()["domain"])
    assertEquals(null, webView())
    call("setUrl", url)
    assertNotSame(view, webView())

    // With every holder destroyed, the invalid setUrl emits no event, so the count stays at 1.
    newer.destroy()
    call("setUrl", "nope")
    assertEquals(1, events("onLoadError").size)
  }
}
