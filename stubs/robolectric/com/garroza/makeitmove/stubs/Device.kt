/*
 * Stand-ins for two device parts that Robolectric lacks, installed by the start and by the tests
 * before MainActivity is created:
 * - the Android Keystore: a java.security.Provider named AndroidKeyStore with just what
 *   SecureTokenStore calls, a KeyStore of secret keys and an AES KeyGenerator that makes a key under
 *   the alias of its KeyGenParameterSpec. Keys stay in this process's memory, as a device's outlive
 *   an activity.
 * - the device's H.264 encoder: registered with Robolectric's MediaCodec shadow, it hands each
 *   frame on as it gets it, without compressing; Robolectric's MediaMuxer shadow writes the samples
 *   to the file.
 */
package com.garroza.makeitmove.stubs

import android.security.keystore.KeyGenParameterSpec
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
import javax.crypto.KeyGenerator
import javax.crypto.KeyGeneratorSpi
import javax.crypto.SecretKey
import org.robolectric.shadows.ShadowMediaCodec

object Device {
	/**
	 * Large enough for one I420 frame of up to 1280 × 720.
	 */
	private const val ENCODER_BUFFER_BYTES = 1280 * 720 * 3 / 2

	fun install() {
		if (Security.getProvider(AndroidKeyStore.NAME) == null) Security.addProvider(AndroidKeyStore())
		// Robolectric clears registered codecs after each test.
		ShadowMediaCodec.addEncoder("video/avc", ShadowMediaCodec.CodecConfig(ENCODER_BUFFER_BYTES, ENCODER_BUFFER_BYTES) { input, output -> output.put(input) })
	}
}

class AndroidKeyStore : Provider(NAME, "1.0", "Stand-in for the Android Keystore") {
	init {
		putService(object : Service(this, "KeyStore", NAME, Store::class.java.name, null, null) {
			override fun newInstance(constructorParameter: Any?) = Store()
		})
		putService(object : Service(this, "KeyGenerator", "AES", Generator::class.java.name, null, null) {
			override fun newInstance(constructorParameter: Any?) = Generator()
		})
	}

	class Store : KeyStoreSpi() {
		override fun engineGetKey(alias: String, password: CharArray?): Key? = keys[alias]
		override fun engineContainsAlias(alias: String) = keys.containsKey(alias)
		override fun engineIsKeyEntry(alias: String) = keys.containsKey(alias)
		override fun engineDeleteEntry(alias: String) { keys.remove(alias) }
		override fun engineAliases(): Enumeration<String> = Collections.enumeration(keys.keys.toList())
		override fun engineSize() = keys.size
		override fun engineLoad(stream: InputStream?, password: CharArray?) = Unit
		override fun engineGetCertificateChain(alias: String): Array<Certificate>? = null
		override fun engineGetCertificate(alias: String): Certificate? = null
		override fun engineGetCreationDate(alias: String): Date? = null
		override fun engineIsCertificateEntry(alias: String) = false
		override fun engineGetCertificateAlias(cert: Certificate): String? = null
		override fun engineSetKeyEntry(alias: String, key: Key, password: CharArray?, chain: Array<out Certificate>?) = throw UnsupportedOperationException("Keys are made by the keystore's KeyGenerator")
		override fun engineSetKeyEntry(alias: String, key: ByteArray, chain: Array<out Certificate>?) = throw UnsupportedOperationException("Keys are made by the keystore's KeyGenerator")
		override fun engineSetCertificateEntry(alias: String, cert: Certificate) = throw UnsupportedOperationException("No certificates are kept")
		override fun engineStore(stream: OutputStream?, password: CharArray?) = throw UnsupportedOperationException("The keystore is not exported")
	}

	class Generator : KeyGeneratorSpi() {
		private var spec: KeyGenParameterSpec? = null

		override fun engineInit(params: AlgorithmParameterSpec, random: SecureRandom?) {
			spec = params as? KeyGenParameterSpec ?: throw IllegalArgumentException("A KeyGenParameterSpec is needed")
		}
		override fun engineInit(random: SecureRandom?) = throw IllegalStateException("A KeyGenParameterSpec is needed")
		override fun engineInit(keysize: Int, random: SecureRandom?) = throw IllegalStateException("A KeyGenParameterSpec is needed")

		override fun engineGenerateKey(): SecretKey {
			val request = checkNotNull(spec) { "The generator was not initialised" }
			val key = KeyGenerator.getInstance("AES", "SunJCE").apply { init(request.keySize.takeIf { it > 0 } ?: 256) }.generateKey()
			keys[request.keystoreAlias] = key
			return key
		}
	}

	companion object {
		const val NAME = "AndroidKeyStore"
		private val keys = ConcurrentHashMap<String, SecretKey>()
	}
}
