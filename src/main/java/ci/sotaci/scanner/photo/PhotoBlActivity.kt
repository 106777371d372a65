/*
 * Takes the required photo of the signed BL after a delivery and hands it over for upload. On
 * creation the pending BL is read; the camera is bound with a preview and a capture use case. A
 * capture writes one cache file, is decoded at reduced size and turned upright for review, and
 * either is taken again or is validated. Validation writes a smaller JPEG under a new uuid and
 * enqueues its upload with the BL's numOrd and the capture time. Only then is the pending BL
 * cleared and the screen closed. occupe disables the buttons while a capture, decode or save is
 * running.
 */
package ci.sotaci.scanner.photo

import android.Manifest
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.os.Bundle
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.activity.addCallback
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageCapture
import androidx.camera.core.ImageCaptureException
import androidx.camera.core.Preview
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.view.PreviewView
import androidx.core.content.ContextCompat
import androidx.core.view.isVisible
import androidx.exifinterface.media.ExifInterface
import androidx.lifecycle.lifecycleScope
import ci.sotaci.scanner.R
import com.google.android.material.button.MaterialButton
import java.io.File
import java.time.OffsetDateTime
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Écran « Photo du BL » — photographie obligatoire du BL signé après une livraison.
 *
 * Le BL vient de [PhotoEnAttente] (posé avant l'ouverture de l'écran) : sans BL en attente,
 * l'écran se ferme. La prise de vue part dans le cache de l'app ; « Valider » la réduit
 * ([ReductionPhoto]) dans [EnvoiPhotoWorker.fichier] et confie l'envoi à WorkManager
 * ([EnvoiPhotoWorker.enfiler]). Tant que la photo n'est pas validée, le retour arrière est refusé.
 */
class PhotoBlActivity : AppCompatActivity() {

    /**
     * Set first in onCreate; the screen finishes before any method could read it without a value.
     */
    private lateinit var bl: PhotoEnAttente.Bl
    private lateinit var camera: PreviewView
    private lateinit var apercu: ImageView
    private lateinit var erreur: TextView
    private lateinit var chargement: ProgressBar
    private lateinit var prendre: MaterialButton
    private lateinit var reprendre: MaterialButton
    private lateinit var valider: MaterialButton

    /** Cas d'usage de capture, posé une fois la caméra liée ; null tant qu'elle ne l'est pas. */
    private var imageCapture: ImageCapture? = null

    /** Prise de vue brute, dans le cache de l'app ; chaque prise écrase la précédente. */
    private val fichierCapture by lazy { File(cacheDir, "photo-bl-capture.jpg") }

    /** Heure de la prise (ISO-8601), envoyée avec la photo ; null tant qu'aucune photo n'est prise. */
    private var prisLe: String? = null

    /**
     * A refusal only shows the camera error; the screen stays, and back presses remain blocked.
     */
    private val demanderCamera =
        registerForActivityResult(ActivityResultContracts.RequestPermission()) { accordee ->
            if (accordee) demarrerCamera() else erreur.setText(R.string.photo_camera_indisponible)
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Nothing to photograph: the screen closes before showing anything.
        bl = PhotoEnAttente.lire(this) ?: run {
            finish()
            return
        }
        // The layout is set only after a pending BL was found, so a screen that closes at once
        // never inflates it.
        setContentView(R.layout.activity_photo_bl)

        camera = findViewById(R.id.photo_camera)
        apercu = findViewById(R.id.photo_apercu)
        erreur = findViewById(R.id.photo_erreur)
        chargement = findViewById(R.id.photo_chargement)
        prendre = findViewById(R.id.photo_prendre)
        reprendre = findViewById(R.id.photo_reprendre)
        valider = findViewById(R.id.photo_valider)

        prendre.setOnClickListener { prendrePhoto() }
        // Retaking deletes the capture and clears prisLe, so validerPhoto does nothing until a new
        // photo is saved.
        reprendre.setOnClickListener {
            fichierCapture.delete()
            prisLe = null
            afficher(null)
        }
        valider.setOnClickListener { validerPhoto() }
        // The BL stays pending until the photo is validated, so leaving is refused until then.
        onBackPressedDispatcher.addCallback(this) { erreur.setText(R.string.photo_obligatoire) }

        // The screen starts in aiming mode, with only the take button shown.
        afficher(null)
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) ==
            PackageManager.PERMISSION_GRANTED
        ) {
            demarrerCamera()
        } else {
            demanderCamera.launch(Manifest.permission.CAMERA)
        }
    }

    private fun demarrerCamera() {
        // getInstance itself throws when CameraX has no configuration; that counts as unavailable.
        val fournisseurFutur = try {
            ProcessCameraProvider.getInstance(this)
        } catch (e: IllegalStateException) {
            erreur.setText(R.string.photo_camera_indisponible)
            return
        }
        // The listener runs on the main thread, where the views and the lifecycle owner may be
        // used.
        fournisseurFutur.addListener({
            try {
                val fournisseur = fournisseurFutur.get()
                val preview = Preview.Builder().build().also {
                    it.setSurfaceProvider(camera.surfaceProvider)
                }
                val capture = ImageCapture.Builder().build()
                // Unbinding first lets a second start bind without duplicate use cases.
                fournisseur.unbindAll()
                fournisseur.bindToLifecycle(this, CameraSelector.DEFAULT_BACK_CAMERA, preview, capture)
                // Set only after binding succeeds, so prendrePhoto does nothing while the camera
                // is unavailable.
                imageCapture = capture
            } catch (e: Exception) {
                // Any failure to get the provider or to bind leaves no capture use case.
                erreur.setText(R.string.photo_camera_indisponible)
            }
        }, ContextCompat.getMainExecutor(this))
    }

    private fun prendrePhoto() {
        val capture = imageCapture ?: return
        // The buttons stay disabled until one of the two callbacks answers.
        occupe(true)
        capture.takePicture(
            ImageCapture.OutputFileOptions.Builder(fichierCapture).build(),
            ContextCompat.getMainExecutor(this),
            object : ImageCapture.OnImageSavedCallback {
                // The capture callback runs on the main executor, so photoPrise updates the views
                // directly.
                override fun onImageSaved(resultat: ImageCapture.OutputFileResults) = photoPrise()

                override fun onError(exception: ImageCaptureException) {
                    occupe(false)
                    erreur.setText(R.string.photo_erreur)
                }
            },
        )
    }

    /**
     * Suite d'une prise enregistrée dans [fichierCapture] : l'heure est notée et la photo
     * affichée en aperçu, avec « Reprendre » et « Valider ».
     */
    internal fun photoPrise() {
        // The time is taken when the save callback runs, not when the button was tapped.
        prisLe = OffsetDateTime.now().toString()
        occupe(true)
        lifecycleScope.launch {
            // Any exception while decoding counts as an unreadable file and shows the photo error.
            val image = withContext(Dispatchers.IO) { runCatching { decoder(fichierCapture) }.getOrNull() }
            occupe(false)
            if (image == null) {
                erreur.setText(R.string.photo_erreur)
                return@launch
            }
            afficher(image)
        }
    }

    /**
     * Réduit la prise dans le fichier d'envoi d'un nouvel uuid, enfile l'envoi, lève le BL en
     * attente et ferme l'écran. Un échec de décodage ou d'écriture laisse l'écran en place.
     */
    private fun validerPhoto() {
        val pris = prisLe ?: return
        // The same uuid names the output file and is passed to the upload, so the upload finds
        // what was written here.
        val uuid = UUID.randomUUID().toString()
        occupe(true)
        lifecycleScope.launch {
            val enregistree = withContext(Dispatchers.IO) {
                runCatching {
                    // An unreadable capture makes the whole save false, with no exception.
                    val image = decoder(fichierCapture) ?: return@runCatching false
                    val (largeur, hauteur) = ReductionPhoto.cible(image.width, image.height)
                    val reduite = Bitmap.createScaledBitmap(image, largeur, hauteur, true)
                    EnvoiPhotoWorker.fichier(this@PhotoBlActivity, uuid).outputStream().use {
                        // The result of compress becomes the result of runCatching, so a failed
                        // encode also keeps the screen open.
                        reduite.compress(Bitmap.CompressFormat.JPEG, ReductionPhoto.QUALITE, it)
                    }
                }.getOrDefault(false)
            }
            if (!enregistree) {
                occupe(false)
                erreur.setText(R.string.photo_erreur)
                return@launch
            }
            // The upload is enqueued before the pending BL is cleared, so the BL is released only
            // once its upload has been handed over.
            EnvoiPhotoWorker.enfiler(this@PhotoBlActivity, uuid, bl.numOrd, pris)
            PhotoEnAttente.effacer(this@PhotoBlActivity)
            fichierCapture.delete()
            Toast.makeText(
                this@PhotoBlActivity,
                getString(R.string.photo_enregistree_format, bl.blCode),
                Toast.LENGTH_LONG,
            ).show()
            finish()
        }
    }

    /**
     * Décode [fichier] sous-échantillonné par [ReductionPhoto.echantillonnage] (jamais en pleine
     * résolution) et redressé selon son étiquette EXIF d'orientation ; null si le fichier n'est pas
     * une image lisible.
     */
    private fun decoder(fichier: File): Bitmap? {
        // Streams rather than decodeFile: same decoding, and the file is closed by our own stream.
        val bornes = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        fichier.inputStream().use { BitmapFactory.decodeStream(it, null, bornes) }
        // A file that is not an image leaves both dimensions at zero or below, and is rejected
        // before a full decode is tried.
        if (bornes.outWidth <= 0 || bornes.outHeight <= 0) return null
        val options = BitmapFactory.Options().apply {
            // The sampling factor decides how much smaller the decoded bitmap is than the file.
            inSampleSize = ReductionPhoto.echantillonnage(bornes.outWidth, bornes.outHeight)
        }
        val image = fichier.inputStream().use { BitmapFactory.decodeStream(it, null, options) } ?: return null
        // The capture keeps the sensor's pixels; the turn to apply is in its EXIF orientation tag.
        val rotation = Matrix().apply { postRotate(ExifInterface(fichier).rotationDegrees.toFloat()) }
        // With a rotation of zero degrees the matrix changes nothing, and only the content is
        // copied.
        return Bitmap.createBitmap(image, 0, 0, image.width, image.height, rotation, true)
    }

    /**
     * Sans [image] : visée, caméra affichée et seul « Prendre la photo » proposé. Avec : aperçu de
     * la prise, « Reprendre » et « Valider ».
     */
    private fun afficher(image: Bitmap?) {
        val prise = image != null
        // Passing null clears the ImageView, so an older capture does not stay behind the camera.
        apercu.setImageBitmap(image)
        apercu.isVisible = prise
        camera.isVisible = !prise
        prendre.isVisible = !prise
        reprendre.isVisible = prise
        valider.isVisible = prise
        // Changing mode always clears the error text, including the "photo required" message set
        // by a back press.
        erreur.text = ""
    }

    /** Pendant une prise ou un enregistrement : chargement affiché, boutons inactifs. */
    private fun occupe(oui: Boolean) {
        // The retake and validate buttons are disabled too, even while they are hidden.
        chargement.isVisible = oui
        prendre.isEnabled = !oui
        reprendre.isEnabled = !oui
        valider.isEnabled = !oui
    }
}
