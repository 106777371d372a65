// Stand-in for the device's Android Keystore, used by the tests and by the start command under
// Robolectric: lets androidx.security MasterKey and EncryptedSharedPreferences (TokenStore) run.
package ci.sotaci.scanner.stubs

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
import javax.crypto.KeyGeneratorSpi
import javax.crypto.SecretKey
import javax.crypto.spec.SecretKeySpec

/**
 * Fournisseur « AndroidKeyStore » en mémoire : un KeyStore de clés secrètes et un KeyGenerator
 * AES qui accepte le [KeyGenParameterSpec] d'Android (vraie clé AES du JDK, rangée sous son alias).
 */
class AndroidKeyStoreFactice : Provider(NOM, "1.0", "Android Keystore factice, en mémoire") {
    init {
        put("KeyStore.$NOM", Magasin::class.java.name)
        put("KeyGenerator.AES", Generateur::class.java.name)
    }

    /** KeyStore : les clés du processus, partagées par toutes ses instances. */
    class Magasin : KeyStoreSpi() {
        /**
         * Returns keys as they were stored, and generated ones as a SecretKeySpec holding raw
         * bytes; the real Android Keystore returns opaque keys whose getEncoded gives null.
         */
        override fun engineGetKey(alias: String, password: CharArray?): Key? = CLES[alias]
        override fun engineGetCertificateChain(alias: String): Array<Certificate>? = null
        override fun engineGetCertificate(alias: String): Certificate? = null
        /**
         * Always the current time; the real store returns the date the entry was created.
         */
        override fun engineGetCreationDate(alias: String): Date? = if (alias in CLES) Date() else null
        override fun engineSetKeyEntry(alias: String, key: Key, password: CharArray?, chain: Array<out Certificate>?) {
            CLES[alias] = key
        }
        override fun engineSetKeyEntry(alias: String, key: ByteArray?, chain: Array<out Certificate>?) =
            throw UnsupportedOperationException()
        override fun engineSetCertificateEntry(alias: String, cert: Certificate?) = throw UnsupportedOperationException()
        override fun engineDeleteEntry(alias: String) {
            CLES.remove(alias)
        }
        override fun engineAliases(): Enumeration<String> = Collections.enumeration(CLES.keys.toList())
        override fun engineContainsAlias(alias: String): Boolean = alias in CLES
        override fun engineSize(): Int = CLES.size
        override fun engineIsKeyEntry(alias: String): Boolean = alias in CLES
        override fun engineIsCertificateEntry(alias: String): Boolean = false
        override fun engineGetCertificateAlias(cert: Certificate?): String? = null
        override fun engineStore(stream: OutputStream?, password: CharArray?) = Unit
        /**
         * Does nothing: keys live only in CLES for this process, whereas the real store keeps them
         * across restarts.
         */
        override fun engineLoad(stream: InputStream?, password: CharArray?) = Unit
    }

    /** KeyGenerator AES : une clé de spec.keySize bits, rangée sous spec.keystoreAlias. */
    class Generateur : KeyGeneratorSpi() {
        private var spec: KeyGenParameterSpec? = null

        override fun engineInit(random: SecureRandom?) = throw UnsupportedOperationException("KeyGenParameterSpec requis")
        override fun engineInit(keysize: Int, random: SecureRandom?) = throw UnsupportedOperationException("KeyGenParameterSpec requis")
        override fun engineInit(params: AlgorithmParameterSpec?, random: SecureRandom?) {
            spec = params as KeyGenParameterSpec
        }

        override fun engineGenerateKey(): SecretKey {
            val s = spec ?: throw IllegalStateException("KeyGenerator non initialisé")
            // Reads only keySize and the alias; the real store also enforces the spec's purposes,
            // block modes and paddings.
            val cle = SecretKeySpec(ByteArray(s.keySize / 8).also { SecureRandom().nextBytes(it) }, "AES")
            CLES[s.keystoreAlias] = cle
            return cle
        }
    }

    companion object {
        private const val NOM = "AndroidKeyStore"
        private val CLES: MutableMap<String, Key> = ConcurrentHashMap()

        /**
         * Enregistre le fournisseur une fois. Un fournisseur d'un autre class loader (autre bac à
         * sable Robolectric) est remplacé : il ne reconnaîtrait pas ce KeyGenParameterSpec.
         */
        fun installer() {
            if (Security.getProvider(NOM)?.javaClass == AndroidKeyStoreFactice::class.java) return
            Security.removeProvider(NOM)
            Security.addProvider(AndroidKeyStoreFactice())
        }
    }
}
