package xyz.gartatra

import android.view.WindowManager.LayoutParams.FLAG_SECURE
import com.facebook.react.bridge.ReadableMap
import com.jalderix.nitro.camera.facedetector.Landmarks
import com.jalderix.nitro.camera.facedetector.Point
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import xyz.gartatra.client.DynamicClientPackage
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

  private fun screenshotProtection(host: AppHost) {
    val module = host.module<NativeScreenshotProtectionSpec>("DynamicClientScreenshotProtection")
    for (enabled in listOf(true, false)) {
      module.setEnabled(enabled)
      host.idle()
      show("DynamicClientScreenshotProtection.setEnabled($enabled); FLAG_SECURE set", host.activity.window.attributes.flags and FLAG_SECURE != 0)
    }
  }
}
