/*
 * Stand-in for the device's AndroidKeyStore, which the JVM under Robolectric lacks: a JCA provider
 * named "AndroidKeyStore" with a KeyStore that holds secret keys by alias in memory and an AES
 * KeyGenerator that stores each key it makes under the KeyGenParameterSpec's alias. Tests install
 * it with AndroidKeyStore.install().
 */
package stubs

import java.io.InputStream
import java.io.OutputStream
import java.security.Key
import java.security.KeyStoreSpi
import java.security.Provider
import java.security.SecureRandom
import java.security.Security
import java.security.cert.Certificate
import java.security.spec.AlgorithmParameterSpec
import java.util.Collections
import java.util.Date
import java.util.Enumeration
import java.util.concurrent.ConcurrentHashMap
import javax.crypto.KeyGeneratorSpi
import javax.crypto.SecretKey
import javax.crypto.spec.SecretKeySpec

class AndroidKeyStore : Provider("AndroidKeyStore", "1.0", "In-memory stand-in for the device keystore") {
    init {
        put("KeyStore.AndroidKeyStore", Store::class.java.name)
        put("KeyGenerator.AES", AesGenerator::class.java.name)
    }

    class Store : KeyStoreSpi() {
        override fun engineGetKey(alias: String, password: CharArray?): Key? = KEYS[alias]
        override fun engineGetCertificateChain(alias: String): Array<Certificate>? = null
        override fun engineGetCertificate(alias: String): Certificate? = null
        /**
         * Reports the moment of the call rather than the time the key was stored, which is what
         * the real keystore gives.
         */
        override fun engineGetCreationDate(alias: String): Date? = if (KEYS.containsKey(alias)) Date() else null
        override fun engineSetKeyEntry(alias: String, key: Key, password: CharArray?, chain: Array<out Certificate>?) {
            KEYS[alias] = key as SecretKey
        }
        override fun engineSetKeyEntry(alias: String, key: ByteArray, chain: Array<out Certificate>?) =
            throw UnsupportedOperationException()
        override fun engineSetCertificateEntry(alias: String, cert: Certificate) = throw UnsupportedOperationException()
        override fun engineDeleteEntry(alias: String) { KEYS.remove(alias) }
        override fun engineAliases(): Enumeration<String> = Collections.enumeration(KEYS.keys.toList())
        override fun engineContainsAlias(alias: String) = KEYS.containsKey(alias)
        override fun engineSize() = KEYS.size
        override fun engineIsKeyEntry(alias: String) = KEYS.containsKey(alias)
        override fun engineIsCertificateEntry(alias: String) = false
        override fun engineGetCertificateAlias(cert: Certificate): String? = null
        override fun engineStore(stream: OutputStream?, password: CharArray?) {}
        override fun engineLoad(stream: InputStream?, password: CharArray?) {}
    }

    class AesGenerator : KeyGeneratorSpi() {
        private var alias: String? = null
        private var random = SecureRandom()

        // The spec is android.security.keystore.KeyGenParameterSpec; read by name, since the
        // provider may be installed from another class loader.
        override fun engineInit(params: AlgorithmParameterSpec, random: SecureRandom?) {
            alias = params.javaClass.getMethod("getKeystoreAlias").invoke(params) as String
            random?.let { this.random = it }
        }
        override fun engineInit(random: SecureRandom) { this.random = random }
        override fun engineInit(keysize: Int, random: SecureRandom) { this.random = random }
        /**
         * Always makes a 256-bit key and ignores the spec's key size and purposes, which the real
         * generator honors; the key's bytes stay readable through getEncoded, where a real
         * keystore key gives null.
         */
        override fun engineGenerateKey(): SecretKey =
            SecretKeySpec(ByteArray(32).also(random::nextBytes), "AES").also { k -> alias?.let { KEYS[it] = k } }
    }

    companion object {
        private val KEYS = ConcurrentHashMap<String, SecretKey>()

        fun install() {
            if (Security.getProvider("AndroidKeyStore") == null) Security.addProvider(AndroidKeyStore())
        }
    }
}
