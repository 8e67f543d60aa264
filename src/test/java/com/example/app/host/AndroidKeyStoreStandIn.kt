/*
 * Host stand-in for the device's Android Keystore, which Robolectric does not have: a JCA provider
 * named "AndroidKeyStore" keeping keys in memory for the life of the JVM. It makes AES keys
 * (KeystoreManager, MasterKey and EncryptedSharedPreferences), HmacSHA256 keys and EC key pairs
 * (DeviceIdentityManager) from a KeyGenParameterSpec under its alias; a key pair's certificate is a
 * plain holder of the public key. Keys are real JDK keys, so ciphers and signatures do real work.
 * install() once before the code under test needs the keystore (BridgeConsole and tests do).
 */
package com.example.app.host

import android.security.keystore.KeyGenParameterSpec
import java.io.InputStream
import java.io.OutputStream
import java.security.Key
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.KeyPairGeneratorSpi
import java.security.KeyStore
import java.security.KeyStoreSpi
import java.security.PrivateKey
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
import java.util.concurrent.ConcurrentHashMap
import javax.crypto.KeyGenerator
import javax.crypto.KeyGeneratorSpi
import javax.crypto.SecretKey

object AndroidKeyStoreStandIn {
    private const val NAME = "AndroidKeyStore"
    private val entries: MutableMap<String, Any> = ConcurrentHashMap() // alias -> SecretKey or KeyPair

    /** Installs the provider, replacing one that another Robolectric sandbox's class loader put in. */
    @Synchronized
    fun install() {
        if (Security.getProvider(NAME)?.javaClass == StandInProvider::class.java) return
        Security.removeProvider(NAME)
        Security.addProvider(StandInProvider())
    }

    private class StandInProvider : Provider(NAME, "1.0", "in-memory Android Keystore stand-in") {
        init {
            service("KeyStore", NAME) { Store() }
            service("KeyGenerator", "AES") { SecretGenerator("AES") }
            service("KeyGenerator", "HmacSHA256") { SecretGenerator("HmacSHA256") }
            service("KeyPairGenerator", "EC") { EcGenerator() }
        }

        private fun service(type: String, algorithm: String, make: () -> Any) =
            putService(object : Service(this, type, algorithm, "${javaClass.name}.$algorithm", null, null) {
                override fun newInstance(constructorParameter: Any?): Any = make()
            })
    }

    /** The certificate of a key pair, holding only its public key. */
    private class PublicKeyHolder(private val key: PublicKey) : Certificate("StandIn") {
        override fun getEncoded(): ByteArray = key.encoded
        override fun verify(key: PublicKey?) = Unit
        override fun verify(key: PublicKey?, sigProvider: String?) = Unit
        override fun toString() = "StandIn certificate of ${key.algorithm} key"
        override fun getPublicKey(): PublicKey = key
    }

    private class Store : KeyStoreSpi() {
        override fun engineGetKey(alias: String, password: CharArray?): Key? = when (val e = entries[alias]) {
            is SecretKey -> e
            is KeyPair -> e.private
            else -> null
        }
        override fun engineGetEntry(alias: String, protParam: KeyStore.ProtectionParameter?): KeyStore.Entry? =
            when (val e = entries[alias]) {
                is SecretKey -> KeyStore.SecretKeyEntry(e)
                is KeyPair -> KeyStore.PrivateKeyEntry(e.private, arrayOf(PublicKeyHolder(e.public)))
                else -> null
            }
        override fun engineGetCertificate(alias: String): Certificate? = (entries[alias] as? KeyPair)?.let { PublicKeyHolder(it.public) }
        override fun engineGetCertificateChain(alias: String): Array<Certificate>? = engineGetCertificate(alias)?.let { arrayOf(it) }
        override fun engineGetCreationDate(alias: String): Date? = if (alias in entries) Date() else null
        override fun engineSetKeyEntry(alias: String, key: Key, password: CharArray?, chain: Array<out Certificate>?) {
            entries[alias] = if (key is PrivateKey) KeyPair(chain!!.first().publicKey, key) else key
        }
        override fun engineSetKeyEntry(alias: String, key: ByteArray, chain: Array<out Certificate>?) = throw UnsupportedOperationException()
        override fun engineSetCertificateEntry(alias: String, cert: Certificate) = throw UnsupportedOperationException()
        override fun engineDeleteEntry(alias: String) { entries.remove(alias) }
        override fun engineAliases(): Enumeration<String> = Collections.enumeration(entries.keys.toList())
        override fun engineContainsAlias(alias: String) = alias in entries
        override fun engineSize() = entries.size
        override fun engineIsKeyEntry(alias: String) = alias in entries
        override fun engineIsCertificateEntry(alias: String) = false
        override fun engineGetCertificateAlias(cert: Certificate): String? = null
        override fun engineStore(stream: OutputStream?, password: CharArray?) = throw UnsupportedOperationException()
        override fun engineLoad(stream: InputStream?, password: CharArray?) = Unit
    }

    private class SecretGenerator(private val algorithm: String) : KeyGeneratorSpi() {
        private var spec: KeyGenParameterSpec? = null
        override fun engineInit(random: SecureRandom?) = throw IllegalStateException("KeyGenParameterSpec required")
        override fun engineInit(params: AlgorithmParameterSpec?, random: SecureRandom?) { spec = params as KeyGenParameterSpec }
        override fun engineInit(keysize: Int, random: SecureRandom?) = throw IllegalStateException("KeyGenParameterSpec required")
        override fun engineGenerateKey(): SecretKey {
            val spec = checkNotNull(spec) { "not initialised" }
            val key = KeyGenerator.getInstance(algorithm, jdkProvider("KeyGenerator.$algorithm"))
                .apply { init(if (spec.keySize > 0) spec.keySize else 256) }.generateKey()
            entries[spec.keystoreAlias] = key
            return key
        }
    }

    private class EcGenerator : KeyPairGeneratorSpi() {
        private var spec: KeyGenParameterSpec? = null
        override fun initialize(keysize: Int, random: SecureRandom?) = throw IllegalStateException("KeyGenParameterSpec required")
        override fun initialize(params: AlgorithmParameterSpec?, random: SecureRandom?) { spec = params as KeyGenParameterSpec }
        override fun generateKeyPair(): KeyPair {
            val spec = checkNotNull(spec) { "not initialised" }
            val pair = KeyPairGenerator.getInstance("EC", jdkProvider("KeyPairGenerator.EC"))
                .apply { initialize(spec.algorithmParameterSpec ?: ECGenParameterSpec("secp256r1")) }.generateKeyPair()
            entries[spec.keystoreAlias] = pair
            return pair
        }
    }

    // "SunEC" by name is not found under Robolectric, so the JDK's provider is looked up by service.
    private fun jdkProvider(service: String): Provider =
        Security.getProviders(service).first { it.name != NAME }
}
