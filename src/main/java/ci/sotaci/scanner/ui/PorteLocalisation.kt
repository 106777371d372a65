/*
 * Keeps the screen blocked until location can be used. Three inputs go into
 * LocalisationPolicy.decider: whether permission is granted, whether location is switched on, and
 * whether the user refused for good. Until the answer is PRETE, a dialog that cannot be cancelled
 * shows one button, which requests the permission or opens a settings screen. The permission
 * result and a receiver for location changes both feed back into verifier. brancher must be called
 * before the receiver reacts, and debrancher resets the state so that a later brancher can call
 * quandPrete again.
 */
package ci.sotaci.scanner.ui

import android.Manifest
import android.content.ActivityNotFoundException
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.location.LocationManager
import android.net.Uri
import android.provider.Settings
import android.util.Log
import androidx.activity.ComponentActivity
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.location.LocationManagerCompat
import ci.sotaci.scanner.R
import com.google.android.material.dialog.MaterialAlertDialogBuilder

/**
 * Porte de la localisation dans l'app native.
 *
 * Tant que la permission n'est pas accordée ou que la localisation est coupée,
 * un dialogue bloquant guide l'utilisateur ; [quandPrete] est appelé dès que
 * la localisation devient utilisable.
 */
class PorteLocalisation(
    private val activite: ComponentActivity,
    private val quandPrete: () -> Unit,
) {
    /**
     * The launcher is registered while the object is being built, so it must be built before the
     * activity is started, as registerForActivityResult requires.
     */
    private val demande: ActivityResultLauncher<Array<String>> =
        activite.registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) {
            // The flag is cleared before verifier runs, so the dialog can appear again if access
            // is still missing.
            demandeEnVol = false
            // This runs only after a request has returned, so a missing rationale together with no
            // grant means the system will no longer show the prompt.
            refusDefinitif = !autorisee() &&
                !ActivityCompat.shouldShowRequestPermissionRationale(
                    activite,
                    Manifest.permission.ACCESS_FINE_LOCATION,
                )
            verifier()
        }

    /**
     * Called on each PROVIDERS_CHANGED broadcast, so turning location on or off in system settings
     * closes or reopens the dialog by itself.
     */
    private val bascule = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            verifier()
        }
    }

    private var branchee = false
    private var demandeEnVol = false
    /**
     * Holds the last ready state, so quandPrete fires only on a change from not ready to ready.
     */
    private var etaitPrete = false
    private var refusDefinitif = false
    private var dialogue: AlertDialog? = null
    /**
     * The decision the current dialog shows, used to avoid rebuilding the same dialog.
     */
    private var action: ActionLocalisation? = null

    /**
     * Either permission is enough, so a user who grants only approximate location counts as
     * authorised.
     */
    fun autorisee(): Boolean =
        ContextCompat.checkSelfPermission(activite, Manifest.permission.ACCESS_FINE_LOCATION) ==
            PackageManager.PERMISSION_GRANTED ||
            ContextCompat.checkSelfPermission(activite, Manifest.permission.ACCESS_COARSE_LOCATION) ==
            PackageManager.PERMISSION_GRANTED

    private fun active(): Boolean {
        // With no LocationManager, location is treated as switched off.
        val manager = ContextCompat.getSystemService(activite, LocationManager::class.java) ?: return false
        return LocationManagerCompat.isLocationEnabled(manager)
    }

    fun prete(): Boolean =
        LocalisationPolicy.decider(autorisee(), active(), refusDefinitif) == ActionLocalisation.PRETE

    fun brancher() {
        if (!branchee) {
            ContextCompat.registerReceiver(
                activite,
                bascule,
                IntentFilter(LocationManager.PROVIDERS_CHANGED_ACTION),
                ContextCompat.RECEIVER_NOT_EXPORTED,
            )
            branchee = true
        }
        // Checks on every call, even when the receiver was already registered.
        verifier()
    }

    fun debrancher() {
        if (branchee) {
            // runCatching absorbs the exception thrown when the receiver is not registered.
            runCatching { activite.unregisterReceiver(bascule) }
            branchee = false
        }
        etaitPrete = false
    }

    fun verifier(): Boolean {
        val decision = LocalisationPolicy.decider(autorisee(), active(), refusDefinitif)
        if (decision == ActionLocalisation.PRETE) {
            fermer()
            if (!etaitPrete) {
                etaitPrete = true
                quandPrete()
            }
            return true
        }

        etaitPrete = false
        // While the system permission prompt is up, no dialog is shown over it.
        if (!demandeEnVol) montrer(decision)
        return false
    }

    private fun montrer(decision: ActionLocalisation) {
        if (activite.isFinishing || activite.isDestroyed) return
        // The same dialog is already visible, so nothing is rebuilt.
        if (dialogue?.isShowing == true && action == decision) return
        fermer()
        action = decision

        // The else branch covers OUVRIR_REGLAGES_LOCALISATION, and also PRETE, which verifier
        // never passes here.
        val (message, bouton) = when (decision) {
            ActionLocalisation.DEMANDER_PERMISSION ->
                R.string.localisation_permission_message to R.string.localisation_autoriser
            ActionLocalisation.OUVRIR_REGLAGES_APPLI ->
                R.string.localisation_refusee_message to R.string.localisation_ouvrir_reglages
            else ->
                R.string.localisation_coupee_message to R.string.localisation_activer
        }

        // The click handler is set after show() instead of through setPositiveButton, so a click
        // does not dismiss the dialog. It stays open until verifier finds the decision is PRETE.
        dialogue = MaterialAlertDialogBuilder(activite)
            .setTitle(R.string.localisation_obligatoire_titre)
            .setMessage(message)
            .setCancelable(false)
            .setPositiveButton(bouton, null)
            .show()
            .also { boite ->
                boite.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener { agir(decision) }
            }
    }

    private fun agir(decision: ActionLocalisation) {
        when (decision) {
            ActionLocalisation.DEMANDER_PERMISSION -> {
                demandeEnVol = true
                // Both permissions are requested, so granting either one satisfies autorisee.
                demande.launch(
                    arrayOf(
                        Manifest.permission.ACCESS_FINE_LOCATION,
                        Manifest.permission.ACCESS_COARSE_LOCATION,
                    ),
                )
            }
            ActionLocalisation.OUVRIR_REGLAGES_APPLI -> ouvrir(
                Intent(
                    Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                    Uri.fromParts("package", activite.packageName, null),
                ),
            )
            ActionLocalisation.OUVRIR_REGLAGES_LOCALISATION -> ouvrir(
                Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS),
            )
            ActionLocalisation.PRETE -> fermer()
        }
    }

    /**
     * If no activity handles the specific settings screen, the general settings screen opens
     * instead.
     */
    private fun ouvrir(intent: Intent) = try {
        activite.startActivity(intent)
    } catch (_: ActivityNotFoundException) {
        Log.w(TAG, "aucun écran de réglages pour ${intent.action}")
        activite.startActivity(Intent(Settings.ACTION_SETTINGS))
    }

    private fun fermer() {
        dialogue?.dismiss()
        dialogue = null
        action = null
    }

    private companion object {
        const val TAG = "PorteLocalisation"
    }
}
