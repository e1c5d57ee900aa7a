// Stand-in for the Android Keystore, a device part that the JVM host lacks: a JCA provider named
// "AndroidKeyStore" with an in-memory key store and an EC key-pair generator that keeps each pair
// under the alias of its KeyGenParameterSpec. install() registers it as the platform would.
package stubs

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
import java.util.Collections
import java.util.Date
import java.util.Enumeration
import java.util.concurrent.ConcurrentHashMap

class AndroidKeyStore : Provider("AndroidKeyStore", "1.0", "stand-in for the Android Keystore") {
    init {
        put("KeyStore.AndroidKeyStore", Store::class.java.name)
        put("KeyPairGenerator.EC", Generator::class.java.name)
    }

    /** What Android hands out for a key pair: a certificate that carries the public key. */
    class KeyCertificate(private val key: PublicKey) : Certificate("X.509") {
        override fun getEncoded(): ByteArray = key.encoded
        override fun getPublicKey(): PublicKey = key
        /**
         * This stub always throws here, while Android returns a self-signed X.509 certificate
         * whose verify works.
         */
        override fun verify(key: PublicKey) = throw UnsupportedOperationException()
        override fun verify(key: PublicKey, sigProvider: String) = throw UnsupportedOperationException()
        override fun toString() = "KeyCertificate($key)"
    }

    class Store : KeyStoreSpi() {
        override fun engineLoad(stream: java.io.InputStream?, password: CharArray?) = Unit
        override fun engineContainsAlias(alias: String) = pairs.containsKey(alias)
        override fun engineAliases(): Enumeration<String> = Collections.enumeration(pairs.keys)
        override fun engineSize() = pairs.size
        override fun engineIsKeyEntry(alias: String) = pairs.containsKey(alias)
        override fun engineIsCertificateEntry(alias: String) = false
        override fun engineGetKey(alias: String, password: CharArray?): Key? = pairs[alias]?.private
        override fun engineGetCertificate(alias: String): Certificate? = pairs[alias]?.let { KeyCertificate(it.public) }
        override fun engineGetCertificateChain(alias: String): Array<Certificate>? = engineGetCertificate(alias)?.let { arrayOf(it) }
        /**
         * No creation date in this stub, while Android Keystore reports when the entry was made.
         */
        override fun engineGetCreationDate(alias: String): Date? = null
        override fun engineDeleteEntry(alias: String) {
            pairs.remove(alias)
        }
        override fun engineGetCertificateAlias(cert: Certificate): String? =
            pairs.entries.firstOrNull { it.value.public == cert.publicKey }?.key

        // Android answers a key created without user authentication with no protection parameter.
        override fun engineGetEntry(alias: String, protParam: KeyStore.ProtectionParameter?): KeyStore.Entry? =
            pairs[alias]?.let { KeyStore.PrivateKeyEntry(it.private, arrayOf<Certificate>(KeyCertificate(it.public))) }

        /**
         * This stub refuses every import, while Android Keystore accepts an imported private key
         * with its chain.
         */
        override fun engineSetKeyEntry(alias: String, key: Key, password: CharArray?, chain: Array<out Certificate>?) =
            throw UnsupportedOperationException("las llaves se generan dentro del Keystore")
        override fun engineSetKeyEntry(alias: String, key: ByteArray, chain: Array<out Certificate>?) =
            throw UnsupportedOperationException("las llaves se generan dentro del Keystore")
        override fun engineSetCertificateEntry(alias: String, cert: Certificate) = throw UnsupportedOperationException()
        override fun engineStore(stream: java.io.OutputStream?, password: CharArray?) = throw UnsupportedOperationException()
    }

    /**
     * Reads the KeyGenParameterSpec by reflection: the provider lives once per JVM while each
     * Robolectric sandbox loads android.security.keystore on its own.
     */
    class Generator : KeyPairGeneratorSpi() {
        private var alias: String? = null
        private var params: AlgorithmParameterSpec? = null

        override fun initialize(keysize: Int, random: SecureRandom?) = throw UnsupportedOperationException("falta KeyGenParameterSpec")

        override fun initialize(spec: AlgorithmParameterSpec, random: SecureRandom?) {
            alias = spec.javaClass.getMethod("getKeystoreAlias").invoke(spec) as String
            params = spec.javaClass.getMethod("getAlgorithmParameterSpec").invoke(spec) as AlgorithmParameterSpec?
        }

        override fun generateKeyPair(): KeyPair {
            val name = alias ?: throw IllegalStateException("falta KeyGenParameterSpec")
            val pair = KeyPairGenerator.getInstance("EC").apply { params?.let { initialize(it) } }.generateKeyPair()
            pairs[name] = pair
            return pair
        }
    }

    companion object {
        /** The device's keys, for as long as the JVM runs, as they outlive the app on a phone. */
        private val pairs = ConcurrentHashMap<String, KeyPair>()

        fun install() {
            if (Security.getProvider("AndroidKeyStore") == null) Security.addProvider(AndroidKeyStore())
        }
    }
}
