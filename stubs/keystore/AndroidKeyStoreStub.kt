/*
 * Stand-in for the device's Android keystore, which Robolectric lacks: a security provider named
 * "AndroidKeyStore" whose KeyStore holds secret keys in memory and whose AES KeyGenerator makes a
 * plain JCE AES key under the alias of the KeyGenParameterSpec it is given. Registered for every
 * Robolectric run through META-INF/services, so SettingsStore's own encryption runs in the tests.
 */
package com.melbero.android.stubs

import java.io.InputStream
import java.io.OutputStream
import java.security.Key
import java.security.KeyStoreSpi
import java.security.SecureRandom
import java.security.Security
import java.security.cert.Certificate
import java.security.spec.AlgorithmParameterSpec
import java.util.Collections
import java.util.Date
import java.util.Enumeration
import java.util.concurrent.ConcurrentHashMap
import javax.crypto.KeyGenerator
import javax.crypto.KeyGeneratorSpi
import javax.crypto.SecretKey
import org.robolectric.pluginapi.TestEnvironmentLifecyclePlugin

class AndroidKeyStoreStub : TestEnvironmentLifecyclePlugin {
    override fun onSetupApplicationState() { Security.addProvider(Provider) }

    object Provider : java.security.Provider("AndroidKeyStore", "1.0", "In-memory stand-in for the Android keystore") {
        private fun readResolve(): Any = Provider
        val secretKeys = ConcurrentHashMap<String, SecretKey>()

        init {
            put("KeyStore.AndroidKeyStore", Store::class.java.name)
            put("KeyGenerator.AES", Generator::class.java.name)
        }
    }

    class Store : KeyStoreSpi() {
        override fun engineLoad(stream: InputStream?, password: CharArray?) = Unit
        override fun engineGetKey(alias: String, password: CharArray?): Key? = Provider.secretKeys[alias]
        override fun engineContainsAlias(alias: String) = Provider.secretKeys.containsKey(alias)
        override fun engineIsKeyEntry(alias: String) = Provider.secretKeys.containsKey(alias)
        override fun engineAliases(): Enumeration<String> = Collections.enumeration(Provider.secretKeys.keys)
        override fun engineSize() = Provider.secretKeys.size
        override fun engineDeleteEntry(alias: String) { Provider.secretKeys.remove(alias) }
        override fun engineSetKeyEntry(alias: String, key: Key, password: CharArray?, chain: Array<out Certificate>?) {
            Provider.secretKeys[alias] = key as SecretKey
        }
        override fun engineSetKeyEntry(alias: String, key: ByteArray, chain: Array<out Certificate>?) = unsupported()
        override fun engineGetCertificateChain(alias: String): Array<Certificate>? = null
        override fun engineGetCertificate(alias: String): Certificate? = null
        override fun engineGetCreationDate(alias: String): Date? = null
        override fun engineSetCertificateEntry(alias: String, cert: Certificate) = unsupported()
        override fun engineIsCertificateEntry(alias: String) = false
        override fun engineGetCertificateAlias(cert: Certificate): String? = null
        override fun engineStore(stream: OutputStream?, password: CharArray?) = unsupported()
        private fun unsupported(): Nothing = throw UnsupportedOperationException("Only secret keys are kept")
    }

    class Generator : KeyGeneratorSpi() {
        private var alias: String? = null

        // KeyGenParameterSpec is read by reflection: it belongs to the Robolectric sandbox.
        override fun engineInit(params: AlgorithmParameterSpec, random: SecureRandom?) {
            alias = params.javaClass.getMethod("getKeystoreAlias").invoke(params) as String
        }
        override fun engineInit(random: SecureRandom?) = throw UnsupportedOperationException("A KeyGenParameterSpec is needed")
        override fun engineInit(keysize: Int, random: SecureRandom?) = engineInit(random)
        override fun engineGenerateKey(): SecretKey =
            KeyGenerator.getInstance("AES").apply { init(256) }.generateKey().also { Provider.secretKeys[alias!!] = it }
    }
}
