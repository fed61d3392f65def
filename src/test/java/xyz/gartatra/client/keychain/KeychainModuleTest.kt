/*
 * Drives the React Native keychain module through its promises: it generates, looks up, deletes
 * and signs under an alias, and checks signatures with verifySignature.
 */
package xyz.gartatra.client.keychain

import com.facebook.react.bridge.ReadableMap
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import xyz.gartatra.AppHost
import xyz.gartatra.RecordingPromise
import xyz.gartatra.verifySignature

@RunWith(RobolectricTestRunner::class)
class KeychainModuleTest {
  private val host = AppHost()
  private val keychain = host.module<KeychainModule>("DynamicClientKeychain")

  @After fun closeHost() = host.close()

  private fun call(action: (RecordingPromise) -> Unit) = RecordingPromise().also(action)

  @Test fun generatesFindsAndDeletesAKey() {
    assertEquals(true, call { keychain.isAvailable(it) }.value)
    val publicKey = (call { keychain.generateKeyPair("rn-keys", it) }.value as ReadableMap).getString("publicKey")
    // A raw 65-byte P-256 point is 87 base64url characters without padding: 21 full 3-byte groups
    // give 84 characters, and the last 2 bytes give 3 more.
    assertEquals(87, publicKey!!.length)
    assertEquals(true, call { keychain.hasKey("rn-keys", it) }.value)
    assertEquals(publicKey, (call { keychain.getPublicKey("rn-keys", it) }.value as ReadableMap).getString("publicKey"))

    // A second generate on a live alias rejects and leaves the first key in place.
    val again = call { keychain.generateKeyPair("rn-keys", it) }
    assertEquals("ERR_KEYCHAIN", again.code)
    assertEquals(publicKey, (call { keychain.getPublicKey("rn-keys", it) }.value as ReadableMap).getString("publicKey"))

    assertEquals(1, call { keychain.deleteKey("rn-keys", it) }.settled)
    assertEquals(false, call { keychain.hasKey("rn-keys", it) }.value)
    // A missing key resolves with null instead of rejecting.
    val missing = call { keychain.getPublicKey("rn-keys", it) }
    assertEquals(1, missing.settled)
    assertNull(missing.value)
  }

  @Test fun signsABase64UrlPayloadWithTheStoredKey() {
    val publicKey = (call { keychain.generateKeyPair("rn-sign", it) }.value as ReadableMap).getString("publicKey")!!
    // The é makes the UTF-8 payload non-ASCII, so the base64url round trip is tested on multi-byte
    // text.
    val payload = "challenge-\u00e9".toByteArray()
    val payloadText = java.util.Base64.getUrlEncoder().withoutPadding().encodeToString(payload)
    val signed = call { keychain.sign("rn-sign", payloadText, it) }
    val signature = (signed.value as ReadableMap).getString("signature")!!
    assertTrue(verifySignature(publicKey, payload, signature))
    assertTrue(!verifySignature(publicKey, "other".toByteArray(), signature))

    assertEquals("ERR_KEYCHAIN", call { keychain.sign("rn-missing", payloadText, it) }.code)
    // A missing alias and a payload of five characters, which no base64 text can have, both reject
    // with the same code.
    assertEquals("ERR_KEYCHAIN", call { keychain.sign("rn-sign", "abcde", it) }.code)
  }
}
