package ci.sotaci.scanner.update

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller
import android.os.Build
import android.util.Log
import ci.sotaci.scanner.R
import java.io.File

/**
 * Install silencieuse de la nouvelle APK via [PackageInstaller].
 *
 * `setRequireUserAction` = `USER_ACTION_NOT_REQUIRED` (API 31+). Si une
 * confirmation reste nécessaire, `STATUS_PENDING_USER_ACTION` est traité
 * par [InstallResultReceiver].
 */
object SilentInstaller {

    private const val SESSION_ENTRY_NAME = "scanner.apk"
    private const val TAG = "SilentInstaller"

    /** Indique si Android autorise l'install de packages depuis cette app. */
    fun canInstall(context: Context): Boolean {
        return context.applicationContext.packageManager.canRequestPackageInstalls()
    }

    /**
     * Lance une install silencieuse de [apkFile]. Le résultat est
     * délivré via un [PendingIntent] qui déclenche
     * [InstallResultReceiver].
     *
     * @return `false` si l'install n'est pas autorisée ou si la session
     *   ne peut pas être créée, écrite ou validée. Le résultat de
     *   l'install elle-même remonte via le receiver.
     */
    fun install(context: Context, apkFile: File): Boolean {
        val ctx = context.applicationContext
        if (!canInstall(ctx)) {
            Log.w(TAG, "${ctx.getString(R.string.update_error_message)}: install-unknown-apps grant missing")
            return false
        }
        val installer = ctx.packageManager.packageInstaller
        // A failure here leaves no session behind, so there is nothing to abandon.
        val sessionId = try {
            val params = PackageInstaller.SessionParams(
                PackageInstaller.SessionParams.MODE_FULL_INSTALL
            ).apply {
                setAppPackageName(ctx.packageName)
                // This setter exists only from API 31; below it the system may still ask, and the
                // receiver handles that case.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    setRequireUserAction(
                        PackageInstaller.SessionParams.USER_ACTION_NOT_REQUIRED
                    )
                }
            }
            installer.createSession(params)
        } catch (e: Exception) {
            Log.e(TAG, "${ctx.getString(R.string.update_error_message)}: session creation failed: ${e.message}")
            return false
        }

        return try {
            // The declared length sizes the entry; the whole file is copied, then fsync'd so the
            // bytes are on disk before commit.
            installer.openSession(sessionId).use { session ->
                session.openWrite(SESSION_ENTRY_NAME, 0, apkFile.length()).use { out ->
                    apkFile.inputStream().use { it.copyTo(out) }
                    session.fsync(out)
                }
                // Using the session id as request code gives each session its own PendingIntent.
                val pending = resultPendingIntent(ctx, sessionId)
                session.commit(pending.intentSender)
            }
            // True only means the commit was handed over; the install outcome arrives later in the
            // receiver.
            true
        } catch (e: Exception) {
            Log.e(TAG, "${ctx.getString(R.string.update_error_message)}: install session failed: ${e.message}")
            // Abandon so a half-written session does not linger; a failure here is only logged.
            try {
                installer.abandonSession(sessionId)
            } catch (inner: Exception) {
                Log.w(TAG, "abandonSession($sessionId) failed: ${inner.message}")
            }
            false
        }
    }

    private fun resultPendingIntent(appContext: Context, sessionId: Int): PendingIntent {
        val intent = Intent(appContext, InstallResultReceiver::class.java)
            .setAction(InstallResultReceiver.ACTION)
            .setPackage(appContext.packageName)
        val flags = PendingIntent.FLAG_UPDATE_CURRENT or
            (if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                // Must be mutable: the installer adds EXTRA_STATUS and related extras to this
                // intent. From API 31 a mutability flag is mandatory.
                PendingIntent.FLAG_MUTABLE
            } else {
                0
            })
        return PendingIntent.getBroadcast(appContext, sessionId, intent, flags)
    }
}
