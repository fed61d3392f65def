/*
 * Tests the React Native WebView module end to end. open attaches a hidden WebView bound to one
 * origin. The test plays the renderer by calling the WebView's client, and
 * SupportLibReflectionUtil plays page scripts posting through the message listener. Every test
 * uses an origin with a port, so exact origin matching, port included, is checked throughout.
 */
package xyz.gartatra.client.webview

import android.view.View
import android.webkit.WebResourceError
import android.webkit.WebResourceResponse
import android.webkit.WebView
import androidx.webkit.ProfileStore
import com.facebook.react.bridge.JavaOnlyArray
import com.facebook.react.bridge.JavaOnlyMap
import org.chromium.support_lib_glue.SupportLibReflectionUtil
import org.chromium.support_lib_glue.SupportLibReflectionUtil.PageReply
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import xyz.gartatra.AppHost
import xyz.gartatra.RecordingPromise
import xyz.gartatra.renderProcessCrash
import xyz.gartatra.request

@RunWith(RobolectricTestRunner::class)
class DynamicWebViewModuleTest {
  private val host = AppHost()
  private val module = host.module<DynamicWebViewModule>("DynamicClientWebView")
  private val origin = "https://wallet.example:8443"

  /** As React Native does when its instance goes: every host closes, and so does the profile it used. */
  @After fun closeHost() {
    // invalidate runs before idle, and idle before close, so the teardown the module posts runs
    // while the static mock is still registered.
    module.invalidate()
    host.idle()
    host.close()
  }

  private fun webViews() = host.attachedViews().filterIsInstance<WebView>()

  /** Opens [id]; returns its promise and the WebView it attached, if any. */
  private fun open(id: String, url: String = "$origin/app"): Pair<RecordingPromise, WebView?> {
    // Comparing the attached WebViews before and after the call finds the one open added; the
    // result is null when open rejected without attaching one.
    val before = webViews()
    val promise = RecordingPromise()
    module.open(id, url, promise)
    host.idle()
    return promise to (webViews() - before.toSet()).singleOrNull()
  }

  private fun WebView.client() = shadowOf(this).webViewClient

  /**
   * Returns what postFromPage returns; 0 means the post reached no listener.
   */
  private fun WebView.post(text: String, reply: PageReply, from: String = origin, mainFrame: Boolean = true) =
    SupportLibReflectionUtil.postFromPage(this, from, mainFrame, text, reply).also { host.idle() }

  @Test fun opensAHiddenWebViewPinnedToTheOrigin() {
    val (promise, webView) = open("a")
    webView!!
    assertEquals("$origin/app", shadowOf(webView).lastLoadedUrl)
    assertEquals(View.INVISIBLE, webView.visibility)
    val page = SupportLibReflectionUtil.state(webView)
    // The message listener and the document-start script both allow only the exact origin, port
    // included. The profile name is dynamic-waas- followed by the id.
    assertEquals(listOf(origin), page.listeners.single().allowedOriginRules)
    assertEquals(listOf(origin), page.documentStartScripts.single().second)
    assertEquals("dynamic-waas-a", page.profile)

    assertEquals(0, promise.settled)
    webView.client().onPageCommitVisible(webView, "$origin/app")
    // A second commit does not settle the promise again: it resolves once, with null.
    webView.client().onPageCommitVisible(webView, "$origin/next")
    host.idle()
    assertEquals(1, promise.settled)
    assertNull(promise.value)

    // The same host without the port is a different origin, so a main-frame navigation there is
    // blocked. The same origin is allowed, and subframe navigations are left alone.
    assertTrue(webView.client().shouldOverrideUrlLoading(webView, request("https://wallet.example/app")))
    assertFalse(webView.client().shouldOverrideUrlLoading(webView, request("$origin/other")))
    assertFalse(webView.client().shouldOverrideUrlLoading(webView, request("https://ads.example/", isForMainFrame = false)))

    module.close("a")
    host.idle()
    assertTrue(webViews().isEmpty())
    assertTrue(shadowOf(webView).wasDestroyCalled())
  }

  @Test fun bridgesMessagesBetweenPageAndJs() {
    val webView = open("a").second!!
    val reply = PageReply()
    // This is sent before ready, so it is queued. The null field must survive as JSON null, and
    // 1.0 must serialize as 1.
    module.sendMessage("a", JavaOnlyMap.of("type", "hello", "n", 1.0, "none", null))
    host.idle()

    // A subframe post gets no reply, not even the queued messages.
    webView.post("{\"from\":\"subframe\"}", reply, mainFrame = false)
    assertTrue(reply.posted.isEmpty())
    assertEquals(0, webView.post("{}", PageReply(), from = "https://evil.example"))
    webView.post("{\"type\":\"ready\",\"list\":[1,true,null]}", reply)
    val queued = org.json.JSONObject(reply.posted.single())
    assertEquals(listOf("hello", 1, true), listOf(queued["type"], queued["n"], queued.isNull("none")))
    // Page messages are held while no JS listener exists.
    assertTrue(host.events.isEmpty())

    module.addListener("dynamicBridgeMessage")
    // Two addListener calls still deliver each held message only once, and text that is not JSON
    // reaches JS as a string.
    module.addListener("dynamicBridgeMessage")
    webView.post("not json", reply)
    val ready = JavaOnlyMap.of("type", "ready", "list", JavaOnlyArray.of(1.0, true, null))
    assertEquals(
      listOf("dynamicBridgeMessage" to JavaOnlyMap.of("instanceId", "a", "data", ready), "dynamicBridgeMessage" to JavaOnlyMap.of("instanceId", "a", "data", "not json")),
      host.events,
    )

    module.sendMessage("a", JavaOnlyMap.of("type", "again"))
    host.idle()
    assertEquals("{\"type\":\"again\"}", reply.posted.last())

    // Removing more listeners than were added stops emission. The next page message is held until
    // addListener, and its numbers arrive as doubles.
    module.removeListeners(5.0)
    webView.post("[2]", reply)
    assertEquals(2, host.events.size)
    module.addListener("dynamicBridgeMessage")
    assertEquals(listOf(2.0), (host.events.last().second as JavaOnlyMap).getArray("data")!!.toArrayList())
  }

  @Test fun rejectsWhatItCannotOpen() {
    // Plain http and an empty host are rejected without attaching a WebView, so a valid open with
    // the same id still works afterwards.
    assertEquals("webview_invalid_url", open("a", "http://wallet.example/").first.code)
    assertEquals("webview_invalid_url", open("a", "https:///path").first.code)
    assertEquals(0, open("a").first.settled)
    // While the first open is pending, the same id is busy.
    assertEquals("webview_instance_busy", open("a").first.code)
    assertEquals(1, webViews().size)
    // With no current activity, there is nowhere to attach a WebView.
    host.context.onHostDestroy()
    assertEquals("webview_no_host_view", open("b").first.code)
  }

  @Test fun rejectsFailedLoadsAndTearsDown() {
    val (cancelled, _) = open("closed")
    module.close("closed")
    host.idle()
    assertEquals("webview_cancelled", cancelled.code)

    val (http, httpView) = open("http")
    // Status 299 counts as success and subframe errors are ignored; only the main-frame 404
    // rejects, carrying the status in userInfo.
    httpView!!.client().onReceivedHttpError(httpView, request("$origin/app"), WebResourceResponse("text/html", "utf-8", 299, "x", null, null))
    httpView.client().onReceivedHttpError(httpView, request("$origin/a.js", isForMainFrame = false), WebResourceResponse("text/html", "utf-8", 500, "x", null, null))
    assertEquals(0, http.settled)
    httpView.client().onReceivedHttpError(httpView, request("$origin/app"), WebResourceResponse("text/html", "utf-8", 404, "Not Found", null, null))
    assertEquals("webview_http_error", http.code)
    assertEquals(404, http.userInfo!!.getInt("DynamicWebViewStatusCode"))

    val (failed, failedView) = open("failed")
    val error = object : WebResourceError() {
      override fun getErrorCode() = android.webkit.WebViewClient.ERROR_HOST_LOOKUP
      override fun getDescription() = "net::ERR_NAME_NOT_RESOLVED"
    }
    // A failed subresource leaves open pending; a failed main frame rejects with the error's
    // description in userInfo.
    failedView!!.client().onReceivedError(failedView, request("$origin/img.png", isForMainFrame = false), error)
    assertEquals(0, failed.settled)
    failedView.client().onReceivedError(failedView, request("$origin/app"), error)
    assertEquals("webview_navigation_failed", failed.code)
    assertEquals("net::ERR_NAME_NOT_RESOLVED", failed.userInfo!!.getString("DynamicWebViewUnderlying"))

    val (crashed, crashedView) = open("crashed")
    // Returning true reports the crash as handled. The WebView is detached, and the id can be
    // opened again.
    assertTrue(crashedView!!.client().onRenderProcessGone(crashedView, renderProcessCrash()))
    assertEquals("webview_content_process_terminated", crashed.code)
    assertFalse(crashedView in webViews())
    assertEquals(0, open("crashed").first.settled)
  }

  @Test fun sweepsOrphanProfilesAndDeletesItsOwnOnClose() {
    val store = ProfileStore.getInstance()
    open("live")
    // A profile with the module's prefix but no live instance is an orphan; a profile with another
    // prefix does not belong to the module.
    store.getOrCreateProfile("dynamic-waas-orphan")
    store.getOrCreateProfile("other-app")
    open("next")
    // Opening next swept away the orphan but kept the live profile and the other app's profile.
    assertEquals(listOf("Default", "dynamic-waas-live", "other-app", "dynamic-waas-next"), store.allProfileNames)
    module.close("next")
    host.idle()
    assertEquals(listOf("Default", "dynamic-waas-live", "other-app"), store.allProfileNames)
    // ProfileStore.getInstance is process-wide, so the test deletes the profile it created itself.
    store.deleteProfile("other-app")
  }
}
