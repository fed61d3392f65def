// Stand-in for the device's Android keystore, which Robolectric does not have: a JCA provider
// named AndroidKeyStore that keeps real JDK-made P-256 keys in memory for the process.
package xyz.gartatra.stubs

import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.StrongBoxUnavailableException
import java.io.InputStream
import java.io.OutputStream
import java.security.Key
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.KeyPairGeneratorSpi
import java.security.KeyStore
import java.security.KeyStoreSpi
import java.security.Provider
import java.security.PublicKey
import java.security.SecureRandom
import java.security.Security
import java.security.cert.Certificate
import java.security.spec.AlgorithmParameterSpec
import java.security.spec.ECGenParameterSpec
import java.util.Collections
import java.util.Date
import java.util.Enumeration

class AndroidKeyStoreStandIn : Provider(NAME, "1.0", "Stand-in for the device's Android keystore") {
  init {
    put("KeyStore.$NAME", Store::class.java.name)
    put("KeyPairGenerator.EC", Generator::class.java.name)
  }

  /** Carries the public key of a stored pair, as the device's self-signed certificate does. */
  class PublicKeyCertificate(private val key: PublicKey) : Certificate("X.509") {
    override fun getPublicKey() = key
    override fun getEncoded(): ByteArray = throw UnsupportedOperationException("stand-in certificate")
    override fun verify(key: PublicKey) = throw UnsupportedOperationException("stand-in certificate")
    override fun verify(key: PublicKey, sigProvider: String) = throw UnsupportedOperationException("stand-in certificate")
    override fun toString() = "PublicKeyCertificate($key)"
  }

  class Store : KeyStoreSpi() {
    override fun engineLoad(stream: InputStream?, password: CharArray?) = Unit
    override fun engineContainsAlias(alias: String) = entries.containsKey(alias)
    override fun engineGetEntry(alias: String, protParam: KeyStore.ProtectionParameter?) = entries[alias]?.let {
      KeyStore.PrivateKeyEntry(it.private, arrayOf(PublicKeyCertificate(it.public)))
    }
    override fun engineDeleteEntry(alias: String) {
      entries.remove(alias)
    }
    override fun engineAliases(): Enumeration<String> = Collections.enumeration(entries.keys.toList())
    override fun engineSize() = entries.size
    override fun engineIsKeyEntry(alias: String) = entries.containsKey(alias)
    override fun engineIsCertificateEntry(alias: String) = false
    override fun engineGetKey(alias: String, password: CharArray?): Key? = entries[alias]?.private
    override fun engineGetCertificate(alias: String): Certificate? = entries[alias]?.let { PublicKeyCertificate(it.public) }
    override fun engineGetCertificateChain(alias: String) = engineGetCertificate(alias)?.let { arrayOf(it) }
    /**
     * No creation date is kept, so this gives null, while the Android keystore returns when the
     * entry was made.
     */
    override fun engineGetCreationDate(alias: String): Date? = null
    override fun engineGetCertificateAlias(cert: Certificate): String? = null
    override fun engineSetKeyEntry(alias: String, key: Key, password: CharArray?, chain: Array<out Certificate>?) = unsupported()
    override fun engineSetKeyEntry(alias: String, key: ByteArray, chain: Array<out Certificate>?) = unsupported()
    override fun engineSetCertificateEntry(alias: String, cert: Certificate) = unsupported()
    override fun engineStore(stream: OutputStream?, password: CharArray?) = unsupported()

    private fun unsupported(): Nothing = throw UnsupportedOperationException("keys are made by the KeyPairGenerator")
  }

  /** EC pairs on the spec's curve, stored under the spec's alias. This device has no StrongBox. */
  class Generator : KeyPairGeneratorSpi() {
    private var spec: KeyGenParameterSpec? = null

    override fun initialize(params: AlgorithmParameterSpec, random: SecureRandom?) {
      spec = params as KeyGenParameterSpec
    }

    override fun initialize(keysize: Int, random: SecureRandom?) =
      throw UnsupportedOperationException("initialize with a KeyGenParameterSpec")

    override fun generateKeyPair(): KeyPair {
      val spec = checkNotNull(spec) { "not initialized" }
      if (spec.isStrongBoxBacked) throw StrongBoxUnavailableException("This device has no StrongBox")
      // Without an ECGenParameterSpec this always makes P-256 and ignores the spec's key size,
      // which the Android keystore uses to choose the curve.
      val curve = spec.algorithmParameterSpec as? ECGenParameterSpec ?: ECGenParameterSpec("secp256r1")
      // These are ordinary JDK keys, so the private key's getEncoded gives its bytes, while
      // Android keystore private keys give null.
      val pair = KeyPairGenerator.getInstance("EC").apply { initialize(curve) }.generateKeyPair()
      entries[spec.keystoreAlias] = pair
      return pair
    }
  }

  companion object {
    const val NAME = "AndroidKeyStore"
    private val entries = java.util.concurrent.ConcurrentHashMap<String, KeyPair>()

    /**
     * Registers the provider as Android does at process start. A provider left by another
     * Robolectric sandbox (another class loader) is replaced; this sandbox's own one is kept.
     */
    fun install() {
      if (Security.getProvider(NAME)?.javaClass == AndroidKeyStoreStandIn::class.java) return
      Security.removeProvider(NAME)
      Security.addProvider(AndroidKeyStoreStandIn())
    }
  }
}
