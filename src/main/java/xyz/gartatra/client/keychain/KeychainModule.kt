/*
 * Bridges promise-based keychain calls from JavaScript to a KeyStoreKeyManager, turning each
 * result into a resolved value and each thrown exception into a rejection with code ERR_KEYCHAIN
 * and a message naming the failed step. Keys live in the Android Keystore under the alias passed
 * as key, and the manager loads the keystore afresh on each call, so the module keeps no key state
 * of its own.
 */
package xyz.gartatra.client.keychain

import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.module.annotations.ReactModule
import xyz.gartatra.client.NativeKeychainSpec

@ReactModule(name = KeychainModule.NAME)
class KeychainModule(reactContext: ReactApplicationContext) :
    NativeKeychainSpec(reactContext) {

    companion object {
        const val NAME = "DynamicClientKeychain"
    }

    private val keyManager = KeyStoreKeyManager()

    override fun getName(): String = NAME

    /**
     * Never rejects: any failure, including one escaping the manager, resolves false.
     */
    override fun isAvailable(promise: Promise) {
        try {
            val available = keyManager.isAvailable(reactApplicationContext)
            promise.resolve(available)
        } catch (e: Exception) {
            promise.resolve(false)
        }
    }

    override fun hasKey(key: String, promise: Promise) {
        try {
            promise.resolve(keyManager.hasKey(key))
        } catch (e: Exception) {
            promise.reject("ERR_KEYCHAIN", "Failed to check key: ${e.message}", e)
        }
    }

    /**
     * Rejects if the alias already holds a key, because the manager's require check throws
     * IllegalArgumentException; the resolved map carries the base64url public point.
     */
    override fun generateKeyPair(key: String, promise: Promise) {
        try {
            val publicKey = keyManager.generateKeyPair(key)
            val result = Arguments.createMap()
            result.putString("publicKey", publicKey)
            promise.resolve(result)
        } catch (e: Exception) {
            promise.reject("ERR_KEYCHAIN", "Failed to generate key pair: ${e.message}", e)
        }
    }

    override fun getPublicKey(key: String, promise: Promise) {
        try {
            val publicKey = keyManager.getPublicKey(key)
            // A missing alias, or one whose entry is not a private-key entry, resolves null rather
            // than rejecting.
            if (publicKey == null) {
                promise.resolve(null)
            } else {
                val result = Arguments.createMap()
                result.putString("publicKey", publicKey)
                promise.resolve(result)
            }
        } catch (e: Exception) {
            promise.reject("ERR_KEYCHAIN", "Failed to get public key: ${e.message}", e)
        }
    }

    override fun sign(key: String, payload: String, promise: Promise) {
        try {
            // The payload arrives as unpadded base64url text; malformed input throws here and ends
            // in a rejection before any signing.
            val payloadBytes = KeyStoreKeyManager.base64urlDecode(payload)
            val signature = keyManager.sign(key, payloadBytes)
            val result = Arguments.createMap()
            result.putString("signature", signature)
            promise.resolve(result)
        } catch (e: Exception) {
            promise.reject("ERR_KEYCHAIN", "Failed to sign: ${e.message}", e)
        }
    }

    override fun deleteKey(key: String, promise: Promise) {
        try {
            keyManager.deleteKey(key)
            promise.resolve(null)
        } catch (e: Exception) {
            promise.reject("ERR_KEYCHAIN", "Failed to delete key: ${e.message}", e)
        }
    }
}
