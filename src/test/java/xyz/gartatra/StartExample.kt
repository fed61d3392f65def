package xyz.gartatra

import android.view.WindowManager.LayoutParams.FLAG_SECURE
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

/**
 * The start: plays the hosts (React Native, Expo, Nitro's C++) on Robolectric and runs each job,
 * printing every call and its result. Surefire's default run skips it; README says how to start it.
 */
@RunWith(RobolectricTestRunner::class)
class StartExample {
  private fun show(call: String, result: Any?) = println("$call -> $result")

  @Test fun run() = AppHost().use { host ->
    show("registered modules", DynamicClientPackage().getReactModuleInfoProvider().getReactModuleInfos().keys)
    reactNativeKeychain(host)
    expoKeychain(host)
    show("DynamicClientManifest.getManifest()", host.module<NativeReactNativeManifestSpec>("DynamicClientManifest").getManifest())
    screenshotProtection(host)
    reactNativeWebView(host)
    val points = (1..10).map { fromCpp<Point>(it * 10.0, it * 5.0) }
    show("Landmarks.fromCpp(10 points)", fromCpp<Landmarks>(*points.toTypedArray()))
  }

  private fun reactNativeKeychain(host: AppHost) {
    val keychain = host.module<NativeKeychainSpec>("DynamicClientKeychain")
    fun call(text: String, action: (RecordingPromise) -> Unit) =
      RecordingPromise().also(action).also { show("DynamicClientKeychain.$text", it) }
    call("isAvailable()") { keychain.isAvailable(it) }
    val generated = call("generateKeyPair(\"device\")") { keychain.generateKeyPair("device", it) }
    val publicKey = (generated.value as ReadableMap).getString("publicKey")!!
    call("generateKeyPair(\"device\") again") { keychain.generateKeyPair("device", it) }
    call("hasKey(\"device\")") { keychain.hasKey("device", it) }
    call("getPublicKey(\"device\")") { keychain.getPublicKey("device", it) }
    val payload = "hello".toByteArray()
    val signed = call("sign(\"device\", \"aGVsbG8\")") { keychain.sign("device", "aGVsbG8", it) }
    val signature = (signed.value as ReadableMap).getString("signature")!!
    show("  signature verifies with the public key", verifySignature(publicKey, payload, signature))
    call("sign(\"device\", \"abcde\")") { keychain.sign("device", "abcde", it) }
    call("deleteKey(\"device\")") { keychain.deleteKey("device", it) }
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
    fun open(id: String, url: String) = RecordingPromise().also {
      module.open(id, url, it)
      host.idle()
      show("DynamicClientWebView.open(\"$id\", \"$url\")", it)
    }
    val opened = open("wallet", "https://wallet.example/app")
    val webView = (host.activity.window.decorView as ViewGroup).let { it.getChildAt(it.childCount - 1) as WebView }
    show("  attached hidden WebView loading", shadowOf(webView).lastLoadedUrl)
    shadowOf(webView).webViewClient.onPageCommitVisible(webView, "https://wallet.example/app")
    host.idle()
    show("  renderer commits the page; open", opened)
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
    module.addListener("dynamicBridgeMessage")
    show("DynamicClientWebView.addListener(); JS events", host.events)
    module.sendMessage("wallet", JavaOnlyMap.of("type", "ping"))
    host.idle()
    show("  page received after sendMessage", page.posted)
    pagePosts("https://evil.example", "{\"type\":\"steal\"}")
    show("  main-frame navigation to https://evil.example blocked",
      shadowOf(webView).webViewClient.shouldOverrideUrlLoading(webView, request("https://evil.example/")))
    open("wallet", "https://wallet.example/again")
    open("other", "http://wallet.example/")
    module.close("wallet")
    host.idle()
    show("DynamicClientWebView.close(\"wallet\"); WebView destroyed", shadowOf(webView).wasDestroyCalled())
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
