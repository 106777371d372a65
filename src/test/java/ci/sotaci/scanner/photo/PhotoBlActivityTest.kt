/*
 * Follows a photo for a BL from the capture callback through the preview, the saved file and the
 * queued upload to the server, then checks when the upload worker retries or gives up. WorkManager
 * runs on a synchronous executor, and each job starts only when executer marks its constraints
 * met. The pending BL must be set with PhotoEnAttente before the activity starts, and a session
 * must exist for an upload to succeed.
 */
package ci.sotaci.scanner.photo

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.drawable.BitmapDrawable
import android.view.View
import android.widget.ImageView
import androidx.exifinterface.media.ExifInterface
import androidx.work.Configuration
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import ci.sotaci.scanner.Banc
import ci.sotaci.scanner.R
import ci.sotaci.scanner.net.ApiClient
import ci.sotaci.scanner.stubs.ServeurFactice
import java.io.File
import java.net.ServerSocket
import java.util.UUID
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class PhotoBlActivityTest {
    private val ctx = RuntimeEnvironment.getApplication()
    private val wm get() = WorkManager.getInstance(ctx)
    private lateinit var serveur: ServeurFactice

    @Before fun setUp() {
        serveur = Banc.demarrer()
        WorkManagerTestInitHelper.initializeTestWorkManager(
            ctx,
            Configuration.Builder().setExecutor(SynchronousExecutor()).build(),
        )
    }

    @After fun tearDown() = Banc.arreter()

    /** Lance le travail (contraintes remplies) et attend qu'il ait fini ou soit remis à plus tard. */
    private fun executer(id: UUID): WorkInfo {
        // The test driver holds constrained work until this call.
        WorkManagerTestInitHelper.getTestDriver(ctx)!!.setAllConstraintsMet(id)
        var info: WorkInfo? = null
        Banc.attendre {
            info = wm.getWorkInfoById(id).get()
            // A retry puts the work back to ENQUEUED with a raised attempt count. The count is
            // zero before the first run, so the wait cannot stop early.
            info!!.state.isFinished || (info!!.state == WorkInfo.State.ENQUEUED && info!!.runAttemptCount > 0)
        }
        return info!!
    }

    @Test fun photoPriseJusquAuServeur() {
        Banc.connecter(ctx, "chauffeur1", "secret1")
        PhotoEnAttente.poser(ctx, PhotoEnAttente.Bl("1001", "BL-1001"))
        val activite = Robolectric.buildActivity(PhotoBlActivity::class.java).setup().get()
        // As CameraX saves an upright shot: the sensor's landscape pixels, the turn in the EXIF tag.
        val capture = File(ctx.cacheDir, "photo-bl-capture.jpg")
        capture.outputStream().use {
            // 3264 by 2448 with a 90 degree turn is upright 2448 by 3264. The preview is half of
            // that, 1224 by 1632, and the upload is 1200 by 1600, the same 3:4 shape.
            Bitmap.createBitmap(3264, 2448, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it)
        }
        ExifInterface(capture).apply {
            setAttribute(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_ROTATE_90.toString())
            saveAttributes()
        }
        // The camera cannot run here: the file enters where the capture callback hands it on.
        activite.photoPrise()
        val valider = activite.findViewById<View>(R.id.photo_valider)
        // The button shows and enables only after an asynchronous step has prepared the preview,
        // so the test waits for it.
        Banc.attendre { valider.visibility == View.VISIBLE && valider.isEnabled }
        val apercu = (activite.findViewById<ImageView>(R.id.photo_apercu).drawable as BitmapDrawable).bitmap
        assertEquals(1224 to 1632, apercu.width to apercu.height)
        valider.performClick()
        Banc.attendre { activite.isFinishing }

        // Validation keeps exactly one file under photos-bl, named by its UUID.
        val fichier = File(ctx.filesDir, "photos-bl").listFiles()!!.single()
        val uuid = fichier.nameWithoutExtension
        assertEquals(EnvoiPhotoWorker.fichier(ctx, uuid), fichier)
        assertFalse(capture.exists())
        assertNull(PhotoEnAttente.lire(ctx))
        assertEquals(ctx.getString(R.string.photo_enregistree_format, "BL-1001"), ShadowToast.getTextOfLatestToast())

        // The upload is enqueued as unique work named after the same UUID.
        val info = wm.getWorkInfosForUniqueWork("photo-bl-$uuid").get().single()
        assertEquals(WorkInfo.State.SUCCEEDED, executer(info.id).state)
        val recue = serveur.photos.single()
        assertEquals(uuid to "1001", recue.uuid to recue.numOrd)
        assertEquals("image/jpeg", recue.type)
        assertTrue(recue.prisLe!!.isNotEmpty())
        val bornes = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        // With inJustDecodeBounds, only the size is read and no pixels are decoded.
        BitmapFactory.decodeByteArray(recue.octets, 0, recue.octets.size, bornes)
        assertEquals(1200 to 1600, bornes.outWidth to bornes.outHeight)
        // A successful upload deletes the local file.
        assertFalse(fichier.exists())
    }

    /** Sans jeton ou sans réseau : nouvelle tentative, fichier gardé ; 404 : abandon, fichier supprimé. */
    @Test fun envoiReporteOuAbandonne() {
        // Each call writes a new three byte file under a fresh UUID, enqueues it, and reports the
        // final state and whether the file survived.
        fun envoyer(numOrd: String): Pair<WorkInfo.State, Boolean> {
            val uuid = UUID.randomUUID().toString()
            val fichier = EnvoiPhotoWorker.fichier(ctx, uuid).apply { writeBytes(byteArrayOf(1, 2, 3)) }
            EnvoiPhotoWorker.enfiler(ctx, uuid, numOrd, "2025-01-12T10:00:00Z")
            val id = wm.getWorkInfosForUniqueWork("photo-bl-$uuid").get().single().id
            return executer(id).state to fichier.exists()
        }
        // There is no session yet, so the worker has no token.
        assertEquals(WorkInfo.State.ENQUEUED to true, envoyer("1001"))

        Banc.connecter(ctx, "chauffeur1", "secret1")
        // A free port with nothing listening makes the upload a network failure.
        ApiClient.baseUrl = "http://127.0.0.1:${ServerSocket(0).use { it.localPort }}"
        assertEquals(WorkInfo.State.ENQUEUED to true, envoyer("1001"))

        ApiClient.baseUrl = serveur.url
        // Order 9999 is unknown to the server. Giving up ends as SUCCEEDED, so WorkManager
        // schedules no retry.
        assertEquals(WorkInfo.State.SUCCEEDED to false, envoyer("9999"))
        assertTrue(serveur.photos.isEmpty())
    }
}
