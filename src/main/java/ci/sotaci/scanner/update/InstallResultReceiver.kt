package ci.sotaci.scanner.update

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller
import android.os.Build
import android.util.Log
import ci.sotaci.scanner.R

/**
 * BroadcastReceiver invoqué via le `PendingIntent` passé à
 * `PackageInstaller.commit()` lors d'une install silencieuse. Trois cas
 * à traiter :
 *  - `STATUS_SUCCESS` : nouvelle APK installée, simple log.
 *  - `STATUS_PENDING_USER_ACTION` : Android fournit un `Intent` de
 *    confirmation à relancer. Si l'app est foreground, on le lance
 *    immédiatement. Sinon, on le stocke dans [PendingConfirmation]
 *    (cf. AppForegroundState).
 *  - Tout autre statut : erreur logée, FlowState → Erreur.
 */
class InstallResultReceiver : BroadcastReceiver() {

    companion object {
        const val ACTION = "ci.sotaci.scanner.INSTALL_RESULT"
        private const val TAG = "InstallResult"
    }

    override fun onReceive(context: Context, intent: Intent) {
        // Only the installer callback sent with this action is handled; any other intent is
        // ignored.
        if (intent.action != ACTION) return
        // A missing status defaults to failure, so it lands in the error branch.
        val status = intent.getIntExtra(
            PackageInstaller.EXTRA_STATUS,
            PackageInstaller.STATUS_FAILURE
        )
        when (status) {
            PackageInstaller.STATUS_SUCCESS -> {
                Log.i(TAG, "silent update installed")
            }
            PackageInstaller.STATUS_PENDING_USER_ACTION -> {
                val confirm = confirmationIntent(intent)
                // Without the confirmation intent the install cannot go on, so the flow ends in
                // error.
                if (confirm == null) {
                    UpdateFlowState.record(UpdateFlowState.Erreur)
                    return
                }
                // Required because a receiver context has no activity task to start the
                // confirmation in.
                confirm.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                if (AppForegroundState.isForeground) {
                    try {
                        context.startActivity(confirm)
                    } catch (e: Exception) {
                        Log.w(TAG, "${context.getString(R.string.update_error_message)}: confirmation launch failed: ${e.message}")
                        PendingConfirmation.stash(confirm)
                    }
                } else {
                    PendingConfirmation.stash(confirm)
                }
            }
            else -> {
                val msg = intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE)
                Log.w(TAG, "${context.getString(R.string.update_error_message)}: install failed status=$status: $msg")
                UpdateFlowState.record(UpdateFlowState.Erreur)
            }
        }
    }

    @Suppress("DEPRECATION")
    private fun confirmationIntent(intent: Intent): Intent? {
        // The typed overload exists from API 33; older releases only have the deprecated untyped
        // one.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            intent.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)
        } else {
            intent.getParcelableExtra(Intent.EXTRA_INTENT)
        }
    }
}
