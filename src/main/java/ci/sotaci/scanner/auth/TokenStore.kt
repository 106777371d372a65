/*
 * Keeps the session token and the operator's username and name in one encrypted preferences file.
 * Every accessor goes through prefs, which builds the store on first use and caches it for the
 * process; hasToken decides whether a session exists.
 */
package ci.sotaci.scanner.auth

import android.content.Context
import android.content.SharedPreferences
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey

/**
 * Stockage du jeton d'authentification et de l'identité de l'opérateur,
 * chiffrés au repos via Android Keystore.
 */
object TokenStore {
    private const val PREFS_NAME = "scanner_auth"
    private const val KEY_TOKEN = "token"
    private const val KEY_USERNAME = "username"
    private const val KEY_NAME = "name"

    // @Volatile : la première lecture du double-checked-locking se fait
    // sans verrou.
    @Volatile private var prefsRef: SharedPreferences? = null

    /**
     * The first read takes no lock; only early callers enter synchronized, and the second check
     * keeps a waiting thread from building a second store.
     */
    private fun prefs(context: Context): SharedPreferences {
        val existing = prefsRef
        if (existing != null) return existing
        synchronized(this) {
            // Seconde vérification sous verrou : un autre thread a pu créer l'instance.
            val again = prefsRef
            if (again != null) return again
            // The application context keeps the cached store from holding an Activity.
            val masterKey = MasterKey.Builder(context.applicationContext)
                .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
                .build()
            val created = EncryptedSharedPreferences.create(
                context.applicationContext,
                PREFS_NAME,
                masterKey,
                EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
                EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM,
            )
            prefsRef = created
            return created
        }
    }

    /**
     * The three values go in one edit; apply writes to disk asynchronously, but later reads see
     * them at once.
     */
    fun set(context: Context, token: String, username: String, name: String) {
        prefs(context).edit()
            .putString(KEY_TOKEN, token)
            .putString(KEY_USERNAME, username)
            .putString(KEY_NAME, name)
            .apply()
    }

    fun token(context: Context): String? = prefs(context).getString(KEY_TOKEN, null)

    fun username(context: Context): String? = prefs(context).getString(KEY_USERNAME, null)

    fun name(context: Context): String? = prefs(context).getString(KEY_NAME, null)

    /**
     * An empty token counts as no session, like a missing key; LoginResponse.parse yields an empty
     * token when the field is absent.
     */
    fun hasToken(context: Context): Boolean = !token(context).isNullOrEmpty()

    /**
     * Removes every key in the file, not only those written by set.
     */
    fun clear(context: Context) {
        prefs(context).edit().clear().apply()
    }
}
