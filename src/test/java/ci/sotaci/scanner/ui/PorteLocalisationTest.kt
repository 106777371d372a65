/*
 * Walks MainActivity's location gate from a fresh install. First an explanation dialog appears,
 * then a permission refused for good sends the user to the app's settings. Next, a permission
 * granted with location off sends the user to the location settings, and finally location is
 * switched on. agir checks the message of the showing dialog and presses its positive button,
 * while repondre hands the result of the last permission request back to the activity. The camera
 * is granted up front, so only location blocks the screen.
 */
package ci.sotaci.scanner.ui

import android.Manifest.permission.ACCESS_COARSE_LOCATION
import android.Manifest.permission.ACCESS_FINE_LOCATION
import android.Manifest.permission.CAMERA
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager.PERMISSION_DENIED
import android.location.LocationManager
import android.provider.Settings
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import ci.sotaci.scanner.Banc
import ci.sotaci.scanner.MainActivity
import ci.sotaci.scanner.R
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** The gate in the complete scanner, from a fresh install. */
@RunWith(RobolectricTestRunner::class)
class PorteLocalisationTest {
    private val ctx = RuntimeEnvironment.getApplication()
    private val lm get() = shadowOf(ctx.getSystemService(LocationManager::class.java))

    @After fun tearDown() = Banc.arreter()

    private fun dialogue() = ShadowDialog.getLatestDialog() as AlertDialog

    private fun Activity.agir(message: Int) {
        assertTrue(dialogue().isShowing)
        assertEquals(getString(message), dialogue().findViewById<TextView>(android.R.id.message)!!.text.toString())
        dialogue().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
    }

    private fun Activity.repondre(vararg resultats: Int) {
        // The request code and permissions come from the activity's own last request, so the
        // result reaches the handler that asked.
        val demande = shadowOf(this).lastRequestedPermission
        onRequestPermissionsResult(demande.requestCode, demande.requestedPermissions, resultats)
        Banc.attendre { true }
    }

    @Test fun troisDialoguesPuisLocalisationUtilisable() {
        val serveur = Banc.demarrer()
        Banc.connecter(ctx, "bureau1", "secret2")
        shadowOf(ctx).grantPermissions(CAMERA)
        val controle = Robolectric.buildActivity(MainActivity::class.java).setup()
        val a = controle.get()
        // The scanner views appear after an asynchronous step, so the test waits for them.
        Banc.attendre { a.findViewById<View>(R.id.manual_input) != null }
        // A scan is dropped while the gate is closed.
        a.findViewById<EditText>(R.id.manual_input).setText("BL-1003")
        a.findViewById<View>(R.id.manual_submit).performClick()
        a.agir(R.string.localisation_permission_message)
        // Fine and coarse location are asked for in one request, fine first.
        assertEquals(listOf(ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION), shadowOf(a).lastRequestedPermission.requestedPermissions.toList())
        // Refused with no rationale left: refused for good.
        a.repondre(PERMISSION_DENIED, PERMISSION_DENIED)
        a.agir(R.string.localisation_refusee_message)
        val appli = shadowOf(a).nextStartedActivity
        // The settings screen opened is the details page of this app's package.
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS to "package:ci.sotaci.scanner", appli.action to appli.dataString)
        // Granted in the settings, but location is off on return.
        controle.pause()
        shadowOf(ctx).grantPermissions(ACCESS_FINE_LOCATION)
        lm.setLocationEnabled(false)
        controle.resume()
        a.agir(R.string.localisation_coupee_message)
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(a).nextStartedActivity.action)
        // Switched on in the quick settings; the device's broadcast, which its stand-in omits.
        lm.setLocationEnabled(true)
        // The activity reacts to this broadcast without needing a resume.
        ctx.sendBroadcast(Intent(LocationManager.PROVIDERS_CHANGED_ACTION))
        Banc.attendre { !dialogue().isShowing }
        // An open gate starts GPS updates.
        assertTrue(lm.getLocationUpdateListeners(LocationManager.GPS_PROVIDER).isNotEmpty())
        // The scan typed while the gate was closed never reached the server.
        assertTrue(serveur.scans.none { it.username == "bureau1" })
    }
}
