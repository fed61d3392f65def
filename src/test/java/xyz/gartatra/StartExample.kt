/*
 * Runs every module once, the way an app would call it, and prints each call with how it settled,
 * as a walk-through rather than a set of assertions. One AppHost serves every job in turn. Each
 * helper builds a RecordingPromise, makes the call, idles the main looper where the module posts
 * work, and prints the promise's state. Within a job, later steps depend on earlier ones, such as
 * the key from generateKeyPair or the WebView that open attaches.
 */
package xyz.gartatra

import android.view.WindowManager.LayoutParams.FLAG_SECURE
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import com.facebook.react.bridge.JavaOnlyMap
import com.facebook.react.bridge.ReadableMap
import com.jalderix.nitro.camera.facedetector.Landmarks
import com.jalderix.nitro.camera.facedetector.Point
import org.chromium.support_lib_glue.SupportLibReflectionUtil
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import xyz.gartatra.client.DynamicClientPackage
import xyz.gartatra.client.NativeDynamicWebViewSpec
import xyz.gartatra.client.NativeKeychainSpec
import xyz.gartatra.client.NativeReactNativeManifestSpec
import xyz.gartatra.client.NativeScreenshotProtectionSpec
import xyz.gartatra.embeddedwebview.EmbeddedWebViewModule

/**
 * The start: plays the hosts (React Native, Expo, Nitro's C++) on Robolectric and runs each job,
 * printing every call and its result. Surefire's default run skips it; README says how to start it.
 */
@RunWith(RobolectricTestRunner::class)
class StartExample {
  /**
   * Prints "call -> result", relying on RecordingPromise's toString for promises.
   */
  private fun show(call: String, result: Any?) = println("$call -> $result")

  @Test fun run() = AppHost().use { host ->
    show("registered modules", DynamicClientPackage().getReactModuleInfoProvider().getReactModuleInfos().keys)
    reactNativeKeychain(host)
    expoKeychain(host)
    show("DynamicClientManifest.getManifest()", host.module<NativeReactNativeManifestSpec>("DynamicClientManifest").getManifest())
    screenshotProtection(host)
    reactNativeWebView(host)
    expoEmbeddedWebView(host)
    // Ten points (10i, 5i) for i from 1 to 10, the same count of Point arguments that
    // LandmarksTest passes.
    val points = (1..10).map { fromCpp<Point>(it * 10.0, it * 5.0) }
    show("Landmarks.fromCpp(10 points)", fromCpp<Landmarks>(*points.toTypedArray()))
  }

  private fun reactNativeKeychain(host: AppHost) {
    val keychain = host.module<NativeKeychainSpec>("DynamicClientKeychain")
    // No idle runs between the call and the print, so a result that the module posts for later
    // would still print as pending.
    fun call(text: String, action: (RecordingPromise) -> Unit) =
      RecordingPromise().also(action).also { show("DynamicClientKeychain.$text", it) }
    call("isAvailable()") { keychain.isAvailable(it) }
    val generated = call("generateKeyPair(\"device\")") { keychain.generateKeyPair("device", it) }
    val publicKey = (generated.value as ReadableMap).getString("publicKey")!!
    // A second generateKeyPair on the same alias prints a rejection; KeychainModuleTest shows its
    // code is ERR_KEYCHAIN and that the first key is kept.
    call("generateKeyPair(\"device\") again") { keychain.generateKeyPair("device", it) }
    call("hasKey(\"device\")") { keychain.hasKey("device", it) }
    call("getPublicKey(\"device\")") { keychain.getPublicKey("device", it) }
    val payload = "hello".toByteArray()
    // The payload goes in as base64url text, and the returned signature is then checked against
    // payload's bytes with the key from generateKeyPair.
    val signed = call("sign(\"device\", \"aGVsbG8\")") { keychain.sign("device", "aGVsbG8", it) }
    val signature = (signed.value as ReadableMap).getString("signature")!!
    show("  signature verifies with the public key", verifySignature(publicKey, payload, signature))
    // A base64 text of five characters cannot decode, because its length leaves remainder 1 when
    // divided by 4, so this sign prints a rejection.
    call("sign(\"device\", \"abcde\")") { keychain.sign("device", "abcde", it) }
    call("deleteKey(\"device\")") { keychain.deleteKey("device", it) }
    // After deleteKey, this resolves with null rather than rejecting.
    call("getPublicKey(\"device\")") { keychain.getPublicKey("device", it) }
  }

  private fun expoKeychain(host: AppHost) {
    val keychain = host.expoModule(xyz.gartatra.keychain.KeychainModule())
    fun call(function: String, vararg args: Any?) = RecordingPromise().also {
      keychain.call(function, *args, promise = it)
      show("Keychain.$function(${args.joinToString()})", it)
    }
    call("isAvailable")
    call("generateKeyPair", "expo")
    // The key is read from the second generateKeyPair on "expo", so this step needs that call to
    // resolve with a map holding publicKey.
    val publicKey = (call("generateKeyPair", "expo").value as Map<*, *>)["publicKey"] as String
    call("hasKey", "expo")
    val signature = (call("sign", "expo", "aGVsbG8").value as Map<*, *>)["signature"] as String
    show("  signature verifies with the public key", verifySignature(publicKey, "hello".toByteArray(), signature))
    call("deleteKey", "expo")
    call("getPublicKey", "expo")
  }

  /** Robolectric's WebView shadow plays the renderer, the System WebView stand-in the page. */
  private fun reactNativeWebView(host: AppHost) {
    val module = host.module<NativeDynamicWebViewSpec>("DynamicClientWebView")
    // open idles before printing, so a promise still pending here is waiting on the renderer, not
    // on posted work.
    fun open(id: String, url: String) = RecordingPromise().also {
      module.open(id, url, it)
      host.idle()
      show("DynamicClientWebView.open(\"$id\", \"$url\")", it)
    }
    val opened = open("wallet", "https://wallet.example/app")
    // open attaches its WebView to the window after everything else, so it is the last child.
    val webView = host.attachedViews().last() as WebView
    show("  attached hidden WebView loading", shadowOf(webView).lastLoadedUrl)
    // The shadow has no renderer, so the example calls the client as a renderer would when the
    // page commits; only then does open resolve.
    shadowOf(webView).webViewClient.onPageCommitVisible(webView, "https://wallet.example/app")
    host.idle()
    show("  renderer commits the page; open", opened)
    // Because the page is not yet ready, this message is queued; it reaches the page when the page
    // posts ready.
    module.sendMessage("wallet", JavaOnlyMap.of("type", "init"))
    host.idle()
    val page = SupportLibReflectionUtil.PageReply()
    fun pagePosts(origin: String, text: String) {
      SupportLibReflectionUtil.postFromPage(webView, origin, true, text, page)
      host.idle()
      show("  page at $origin posts $text; JS events", host.events)
    }
    pagePosts("https://wallet.example", "{\"type\":\"ready\"}")
    show("  page received (queued sendMessage)", page.posted)
    // Page messages that arrive while no listener exists are held, so addListener makes the
    // earlier ready message appear in events.
    module.addListener("dynamicBridgeMessage")
    show("DynamicClientWebView.addListener(); JS events", host.events)
    module.sendMessage("wallet", JavaOnlyMap.of("type", "ping"))
    host.idle()
    show("  page received after sendMessage", page.posted)
    // A post from another origin reaches no listener, so events stay the same.
    pagePosts("https://evil.example", "{\"type\":\"steal\"}")
    show("  main-frame navigation to https://evil.example blocked",
      shadowOf(webView).webViewClient.shouldOverrideUrlLoading(webView, request("https://evil.example/")))
    // Reusing an id that is open is rejected as busy, and the http URL as invalid; neither
    // attaches a WebView.
    open("wallet", "https://wallet.example/again")
    open("other", "http://wallet.example/")
    module.close("wallet")
    host.idle()
    show("DynamicClientWebView.close(\"wallet\"); WebView destroyed", shadowOf(webView).wasDestroyCalled())
  }

  private fun expoEmbeddedWebView(host: AppHost) {
    val module = host.expoModule(EmbeddedWebViewModule())
    fun call(function: String, vararg args: Any?) {
      val promise = RecordingPromise().also { module.call(function, *args, promise = it) }
      host.idle()
      show("EmbeddedWebView.$function(${args.joinToString()}) $promise; events", host.expoEvents)
      host.expoEvents.clear()
    }
    // A URL with no scheme cannot load, so the module reports an onLoadError event instead of
    // building a WebView.
    call("setUrl", "app.example")
    call("setDebuggingEnabled", true)
    call("setUrl", "https://app.example/")
    // setUrl attaches an overlay container as the window's last child and puts the WebView at
    // index 0 inside it.
    val overlay = host.attachedViews().last() as ViewGroup
    val webView = overlay.getChildAt(0) as WebView
    val client = shadowOf(webView).webViewClient
    fun navigate(url: String) = show("  renderer navigates to $url; cancelled", client.shouldOverrideUrlLoading(webView, request(url)))
    // Navigating to the URL that setUrl loaded is not cancelled.
    navigate("https://app.example/")
    client.onPageStarted(webView, "https://app.example/", null)
    client.onPageCommitVisible(webView, "https://app.example/")
    client.onPageFinished(webView, "https://app.example/")
    show("  renderer loads the page; events", host.expoEvents)
    host.expoEvents.clear()
    call("setVisible", true)
    show("  overlay visible", overlay.visibility == View.VISIBLE)
    // Leaving for another site is cancelled and reported as onShouldStartLoad with an id; since
    // the clear above, that is the only event.
    navigate("https://pay.example/checkout")
    val id = host.expoEvents.single().second!!["id"]
    show("  events", host.expoEvents)
    host.expoEvents.clear()
    // Approving the id loads the URL, and the renderer's next navigation to it then passes once.
    call("respondToShouldStartLoad", id, true)
    show("  WebView loads", shadowOf(webView).lastLoadedUrl)
    navigate("https://pay.example/checkout")
    // Only the main-frame post becomes an onMessage event; the iframe's message is dropped.
    for ((origin, isMainFrame) in listOf("https://pay.example" to true, "https://ads.example" to false)) {
      SupportLibReflectionUtil.postFromPage(webView, origin, isMainFrame, "{\"paid\":true}", SupportLibReflectionUtil.PageReply())
      host.idle()
      show("  ${if (isMainFrame) "page" else "iframe"} at $origin calls DynamicEmbeddedWebView.postMessage; events", host.expoEvents)
      host.expoEvents.clear()
    }
    // postMessage runs script in the page that dispatches a MessageEvent carrying the text.
    call("postMessage", "{\"ack\":1}")
    show("  script run in the page", shadowOf(webView).lastEvaluatedJavascript)
    call("setVisible", false)
    show("  overlay visible", overlay.visibility == View.VISIBLE)
    // destroy detaches the overlay; module.destroy then ends the holder.
    call("destroy")
    show("  overlay attached", overlay.parent != null)
    module.destroy()
  }

  private fun screenshotProtection(host: AppHost) {
    val module = host.module<NativeScreenshotProtectionSpec>("DynamicClientScreenshotProtection")
    for (enabled in listOf(true, false)) {
      module.setEnabled(enabled)
      host.idle()
      show("DynamicClientScreenshotProtection.setEnabled($enabled); FLAG_SECURE set", host.activity.window.attributes.flags and FLAG_SECURE != 0)
    }
  }
}
