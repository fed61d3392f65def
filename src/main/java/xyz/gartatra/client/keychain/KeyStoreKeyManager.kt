package xyz.gartatra.client.keychain

import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.security.keystore.StrongBoxUnavailableException
import android.util.Base64
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.KeyStore
import java.security.Signature
import java.security.spec.ECGenParameterSpec

internal class KeyStoreKeyManager {

    /**
     * Check if the Android Keystore is available.
     * Tests by trying to load the keystore and check for StrongBox support.
     */
    fun isAvailable(context: Context?): Boolean {
        // Any exception from getting or loading the keystore reports false instead of propagating.
        return try {
            val ks = KeyStore.getInstance(ANDROID_KEYSTORE)
            ks.load(null)
            // The StrongBox lookup does not change the result: once the keystore loads, both
            // branches return true.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P && context != null) {
                context.packageManager.hasSystemFeature(
                    PackageManager.FEATURE_STRONGBOX_KEYSTORE
                )
                // Return true if we have the keystore, StrongBox preference is optional
                true
            } else {
                true
            }
        } catch (_: Exception) {
            false
        }
    }

    /**
     * Check if a key with the given alias exists.
     */
    fun hasKey(alias: String): Boolean {
        val ks = loadKeyStore()
        return ks.containsAlias(alias)
    }

    /**
     * Generate a new P-256 key pair in the Android Keystore.
     * Uses StrongBox if available, falls back to normal Keystore.
     * Non-extractable: private key cannot be exported from hardware.
     *
     * @return base64url-encoded raw public key (65 bytes: 0x04 || x || y uncompressed)
     * @throws IllegalArgumentException if key already exists
     */
    fun generateKeyPair(alias: String): String {
        // An existing alias is never overwritten; the caller gets IllegalArgumentException
        // instead.
        require(!hasKey(alias)) { "Key already exists for alias: $alias" }

        val paramsBuilder = KeyGenParameterSpec.Builder(
            alias,
            KeyProperties.PURPOSE_SIGN or KeyProperties.PURPOSE_VERIFY
        ).apply {
            setAlgorithmParameterSpec(ECGenParameterSpec("secp256r1"))
            setDigests(KeyProperties.DIGEST_SHA256)
            // Non-extractable by default — cannot be exported
        }

        // Try StrongBox first, fall back to normal Keystore
        var keyPair: KeyPair
        try {
            // setIsStrongBoxBacked exists only from API 28, so older devices go straight to the
            // normal Keystore.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                paramsBuilder.setIsStrongBoxBacked(true)
            }

            val keyPairGenerator = KeyPairGenerator.getInstance(
                KeyProperties.KEY_ALGORITHM_EC,
                ANDROID_KEYSTORE
            )
            keyPairGenerator.initialize(paramsBuilder.build())
            keyPair = keyPairGenerator.generateKeyPair()
        } catch (e: Exception) {
            // StrongBox not available — fall back to normal Keystore
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P &&
                e is StrongBoxUnavailableException
            ) {
                // Only StrongBoxUnavailableException triggers a retry without StrongBox; any other
                // failure is rethrown. The SDK check comes first because that exception class
                // exists only from API 28.
                paramsBuilder.setIsStrongBoxBacked(false)
                val keyPairGenerator = KeyPairGenerator.getInstance(
                    KeyProperties.KEY_ALGORITHM_EC,
                    ANDROID_KEYSTORE
                )
                keyPairGenerator.initialize(paramsBuilder.build())
                keyPair = keyPairGenerator.generateKeyPair()
            } else {
                throw e
            }
        }

        // Extract the public key in X.509 DER, then decode to raw 65-byte uncompressed point
        val publicKeyEncoded = keyPair.public.encoded
        // X.509 SubjectPublicKeyInfo for EC P-256: header is ~26 bytes, last 65 bytes are the uncompressed point
        val rawPublicKey = extractUncompressedPublicKey(publicKeyEncoded)
        return base64urlEncode(rawPublicKey)
    }

    /**
     * Get the public key for an existing alias.
     */
    fun getPublicKey(alias: String): String? {
        val ks = loadKeyStore()
        // Returns null both when the alias is missing and when the entry is not a private key
        // entry.
        val entry = ks.getEntry(alias, null) as? KeyStore.PrivateKeyEntry ?: return null
        val publicKeyEncoded = entry.certificate.publicKey.encoded
        // A P-256 X.509 encoding is 91 bytes, so the copied range starts after a 26-byte header.
        val rawPublicKey = extractUncompressedPublicKey(publicKeyEncoded)
        return base64urlEncode(rawPublicKey)
    }

    /**
     * Sign payload bytes with the private key. Returns base64url-encoded signature.
     */
    fun sign(alias: String, payload: ByteArray): String {
        val ks = loadKeyStore()
        val entry = ks.getEntry(alias, null) as? KeyStore.PrivateKeyEntry
            ?: throw IllegalArgumentException("Key not found: $alias")

        // Produces a DER-encoded signature (a SEQUENCE of r and s), so its length varies, usually
        // 70 to 72 bytes, rather than a fixed 64-byte r||s.
        val sig = Signature.getInstance("SHA256withECDSA")
        sig.initSign(entry.privateKey)
        sig.update(payload)
        val signatureBytes = sig.sign()

        return base64urlEncode(signatureBytes)
    }

    /**
     * Delete a key by alias.
     */
    fun deleteKey(alias: String) {
        val ks = loadKeyStore()
        ks.deleteEntry(alias)
    }

    // --- Private helpers ---

    private fun loadKeyStore(): KeyStore {
        val ks = KeyStore.getInstance(ANDROID_KEYSTORE)
        // Loading with null initializes the Android Keystore without a password; every caller gets
        // a freshly loaded instance.
        ks.load(null)
        return ks
    }

    /**
     * Extract the raw uncompressed public key point from X.509 SubjectPublicKeyInfo DER.
     * For P-256, this is always the last 65 bytes of the X.509 encoding (04 || x || y).
     */
    private fun extractUncompressedPublicKey(x509Encoded: ByteArray): ByteArray {
        // X.509 SubjectPublicKeyInfo for EC:
        // SEQUENCE {
        //   SEQUENCE { OID ecPublicKey, OID prime256v1 }
        //   BIT STRING { 00 || 04 || x(32) || y(32) }  <- last 65 bytes
        // }
        return x509Encoded.copyOfRange(x509Encoded.size - 65, x509Encoded.size)
    }

    /**
     * Example: the 65-byte public key becomes 87 characters, since padding is dropped and '-' and
     * '_' replace '+' and '/'.
     */
    private fun base64urlEncode(data: ByteArray): String =
        Base64.encodeToString(data, Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP)

    companion object {
        private const val ANDROID_KEYSTORE = "AndroidKeyStore"

        // Uses the same flags as base64urlEncode, so it reads exactly what that produces.
        fun base64urlDecode(input: String): ByteArray =
            Base64.decode(input, Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP)
    }
}
