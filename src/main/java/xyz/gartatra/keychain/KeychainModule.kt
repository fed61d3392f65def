/*
 * Exposes a JavaScript-callable module named "Keychain" whose async functions forward to one
 * shared KeyStoreKeyManager and turn its results into promise outcomes. Every call catches
 * exceptions, rejecting with code ERR_KEYCHAIN, except the availability check, which resolves
 * false instead. Public keys and signatures are returned inside single-entry maps.
 */
package xyz.gartatra.keychain

import expo.modules.kotlin.Promise
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition

class KeychainModule : Module() {

  /**
   * A single manager instance is created with the module and serves every function below.
   */
  private val keyManager = KeyStoreKeyManager()

  override fun definition() = ModuleDefinition {
    Name("Keychain")

    AsyncFunction("isAvailable") { promise: Promise ->
      try {
        val context = appContext.reactContext
        promise.resolve(keyManager.isAvailable(context))
      } catch (e: Exception) {
        // Any exception is reported as "not available" rather than as an error, so this function
        // never rejects.
        promise.resolve(false)
      }
    }

    AsyncFunction("hasKey") { key: String, promise: Promise ->
      try {
        promise.resolve(keyManager.hasKey(key))
      } catch (e: Exception) {
        promise.reject("ERR_KEYCHAIN", "Failed to check key: ${e.message}", e)
      }
    }

    AsyncFunction("generateKeyPair") { key: String, promise: Promise ->
      try {
        val publicKey = keyManager.generateKeyPair(key)
        promise.resolve(mapOf("publicKey" to publicKey))
      } catch (e: Exception) {
        promise.reject("ERR_KEYCHAIN", "Failed to generate key pair: ${e.message}", e)
      }
    }

    AsyncFunction("getPublicKey") { key: String, promise: Promise ->
      try {
        val publicKey = keyManager.getPublicKey(key)
        // A null from the manager resolves to plain null instead of a map, so callers get null
        // rather than an object holding an empty field.
        if (publicKey == null) {
          promise.resolve(null)
        } else {
          promise.resolve(mapOf("publicKey" to publicKey))
        }
      } catch (e: Exception) {
        promise.reject("ERR_KEYCHAIN", "Failed to get public key: ${e.message}", e)
      }
    }

    AsyncFunction("sign") { alias: String, data: String, promise: Promise ->
      try {
        // The data arrives as base64url text and is decoded to bytes before signing; a malformed
        // string throws and is rejected by the catch below.
        val dataBytes = KeyStoreKeyManager.base64urlDecode(data)
        val signature = keyManager.sign(alias, dataBytes)
        promise.resolve(mapOf("signature" to signature))
      } catch (e: Exception) {
        promise.reject("ERR_KEYCHAIN", "Failed to sign: ${e.message}", e)
      }
    }

    AsyncFunction("deleteKey") { key: String, promise: Promise ->
      try {
        keyManager.deleteKey(key)
        // Resolves with null once deletion returns without throwing.
        promise.resolve(null)
      } catch (e: Exception) {
        promise.reject("ERR_KEYCHAIN", "Failed to delete key: ${e.message}", e)
      }
    }
  }
}
