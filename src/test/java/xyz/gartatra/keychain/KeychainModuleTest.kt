/*
 * Runs KeychainModule in a Robolectric host and takes one alias through its whole life:
 * availability, generation, replacement, lookup, signing, one rejected input and deletion.
 */
package xyz.gartatra.keychain

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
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
  private val keychain = host.expoModule(KeychainModule())

  @After fun closeHost() = host.close()

  private fun call(function: String, vararg args: Any?) =
    RecordingPromise().also { keychain.call(function, *args, promise = it) }

  private fun publicKeyOf(promise: RecordingPromise) = (promise.value as Map<*, *>)["publicKey"] as String

  @Test fun keysReplaceSignAndDelete() {
    assertEquals(true, call("isAvailable").value)
    val first = publicKeyOf(call("generateKeyPair", "expo-keys"))
    assertEquals(true, call("hasKey", "expo-keys").value)
    val second = publicKeyOf(call("generateKeyPair", "expo-keys"))
    // Generating again under the same alias replaces the pair, so the key changes and getPublicKey
    // must report the newer one.
    assertNotEquals(first, second)
    assertEquals(second, publicKeyOf(call("getPublicKey", "expo-keys")))

    val payload = byteArrayOf(0, 1, 2, -1)
    // The byte -1 (0xFF) turns the payload into the unpadded URL-safe text AAEC_w, so signing
    // passes only if the module decodes the _ alphabet.
    val signed = call("sign", "expo-keys", java.util.Base64.getUrlEncoder().withoutPadding().encodeToString(payload))
    assertTrue(verifySignature(second, payload, (signed.value as Map<*, *>)["signature"] as String))
    // Five characters can never be valid base64, so decoding fails and the call must reject with
    // ERR_KEYCHAIN.
    assertEquals("ERR_KEYCHAIN", call("sign", "expo-keys", "abcde").code)

    call("deleteKey", "expo-keys")
    assertEquals(false, call("hasKey", "expo-keys").value)
    val missing = call("getPublicKey", "expo-keys")
    // After deletion, looking up the alias must settle exactly once and give no value.
    assertEquals(1, missing.settled)
    assertNull(missing.value)
  }
}
