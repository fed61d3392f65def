package xyz.gartatra.keychain

import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.security.keystore.StrongBoxUnavailableException
import android.util.Base64
import java.security.KeyPairGenerator
import java.security.KeyStore
import java.security.Signature
import java.security.spec.ECGenParameterSpec

/**
 * Secure key management via Android Keystore with optional hardware backing (StrongBox HSM).
 *
 * Generates P-256 ECDSA keys inside the Keystore and exports their public key
 * in base64url-encoded uncompressed format (0x04 || x || y, 65 bytes).
 */
class KeyStoreKeyManager {

    companion object {
        private const val ANDROID_KEYSTORE = "AndroidKeyStore"

        fun base64urlDecode(input: String): ByteArray {
            return Base64.decode(input, Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP)
        }
    }

    /**
     * Check if the Android Keystore is available and accessible.
     */
    fun isAvailable(context: Context?): Boolean {
        // Returns true as soon as the Keystore loads; any exception while loading or probing gives
        // false.
        return try {
            val ks = KeyStore.getInstance(ANDROID_KEYSTORE)
            ks.load(null)
            // Probe for StrongBox if we have a context
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P && context != null) {
                val pm = context.packageManager
                pm.hasSystemFeature(PackageManager.FEATURE_STRONGBOX_KEYSTORE)
            }
            true
        } catch (e: Exception) {
            false
        }
    }

    /**
     * Check if a key with the given alias exists in the Keystore.
     */
    fun hasKey(alias: String): Boolean {
        val ks = loadKeyStore()
        return ks.containsAlias(alias)
    }

    /**
     * Generate a new P-256 ECDSA keypair in the Keystore under the given alias.
     *
     * @return base64url-encoded uncompressed public key (0x04 || x || y, 65 bytes)
     */
    fun generateKeyPair(alias: String): String {
        // Delete any existing key with this alias first
        if (hasKey(alias)) {
            // Removing the old entry first means the alias always ends up holding the newly
            // generated pair.
            deleteKey(alias)
        }

        val builder = KeyGenParameterSpec.Builder(
            alias,
            KeyProperties.PURPOSE_SIGN or KeyProperties.PURPOSE_VERIFY
        )
            .setAlgorithmParameterSpec(ECGenParameterSpec("secp256r1"))
            .setDigests(KeyProperties.DIGEST_SHA256)

        // Prefer StrongBox (HSM) on API 28+
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            builder.setIsStrongBoxBacked(true)
        }

        // Only StrongBoxUnavailableException triggers a retry; any other failure is rethrown
        // unchanged.
        val keyPair = try {
            KeyPairGenerator.getInstance(KeyProperties.KEY_ALGORITHM_EC, ANDROID_KEYSTORE).apply {
                initialize(builder.build())
            }.generateKeyPair()
        } catch (e: Exception) {
            // Fallback: StrongBox unavailable on this device — try without it
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P &&
                e is StrongBoxUnavailableException
            ) {
                // The same builder is reused, so the retry keeps the alias, purposes, curve and
                // digest and changes only the StrongBox flag.
                builder.setIsStrongBoxBacked(false)
                KeyPairGenerator.getInstance(KeyProperties.KEY_ALGORITHM_EC, ANDROID_KEYSTORE).apply {
                    initialize(builder.build())
                }.generateKeyPair()
            } else {
                throw e
            }
        }

        val x509Encoded = keyPair.public.encoded
        return base64urlEncode(extractUncompressedPublicKey(x509Encoded))
    }

    /**
     * Get the base64url-encoded public key for the given alias.
     *
     * @return null if key not found
     */
    fun getPublicKey(alias: String): String? {
        val ks = loadKeyStore()
        val entry = ks.getEntry(alias, null)
        // A missing alias or an entry without a private key yields null.
        if (entry is KeyStore.PrivateKeyEntry) {
            val x509Encoded = entry.certificate.publicKey.encoded
            return base64urlEncode(extractUncompressedPublicKey(x509Encoded))
        }
        return null
    }

    /**
     * Sign data with the key in the Keystore.
     *
     * @param alias    The key alias
     * @param payload  The data to sign
     * @return base64url-encoded signature
     */
    fun sign(alias: String, payload: ByteArray): String {
        val ks = loadKeyStore()
        val entry = ks.getEntry(alias, null)
        // Throws IllegalArgumentException when the alias is missing or holds no private key.
        require(entry is KeyStore.PrivateKeyEntry) { "Key not found: $alias" }

        val sig = Signature.getInstance("SHA256withECDSA")
        sig.initSign(entry.privateKey)
        sig.update(payload)
        // The JCA ECDSA signature is DER-encoded, so its length varies instead of being a fixed r
        // || s.
        return base64urlEncode(sig.sign())
    }

    /**
     * Delete a key from the Keystore.
     */
    fun deleteKey(alias: String) {
        val ks = loadKeyStore()
        ks.deleteEntry(alias)
    }

    private fun loadKeyStore(): KeyStore {
        val ks = KeyStore.getInstance(ANDROID_KEYSTORE)
        // AndroidKeyStore must be loaded before use and takes no input stream.
        ks.load(null)
        return ks
    }

    /**
     * Extract the uncompressed P-256 public key point (0x04 || x || y) from
     * an X.509 SubjectPublicKeyInfo encoded key.
     */
    private fun extractUncompressedPublicKey(x509Encoded: ByteArray): ByteArray {
        // A P-256 SubjectPublicKeyInfo ends with the uncompressed point, so the last 65 bytes are
        // 0x04 || x || y; for the usual 91-byte encoding that is bytes 26 to 90. An input shorter
        // than 65 bytes throws.
        val keyLen = 65
        return x509Encoded.copyOfRange(x509Encoded.size - keyLen, x509Encoded.size)
    }

    private fun base64urlEncode(data: ByteArray): String {
        // With padding dropped, a 65-byte key encodes to 87 characters.
        return Base64.encodeToString(data, Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP)
    }
}
