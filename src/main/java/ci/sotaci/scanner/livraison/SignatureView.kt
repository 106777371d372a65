/*
 * The view keeps the signature as one Path in logical 640×240 coordinates and scales it to the
 * real view size for display. Each touch first asks PaveSignature whether ink is still accepted,
 * so after enregistrer freezes the pad, touches are refused until effacer clears both the path and
 * that state. Export redraws the same path on a fresh 640×240 bitmap, so the PNG size never
 * depends on the screen.
 */
package ci.sotaci.scanner.livraison

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.util.AttributeSet
import android.util.Base64
import android.view.MotionEvent
import android.view.View
import java.io.ByteArrayOutputStream

/**
 * Pavé de signature tactile : encre Canvas, export PNG en base64.
 *
 * Les décisions (encre, figé) vivent dans [PaveSignature] ; les conversions
 * écran→pavé logique dans [SignaturePolicy].
 */
class SignatureView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyle: Int = 0,
) : View(context, attrs, defStyle) {

    /**
     * Every stroke is stored in logical pad coordinates, not screen pixels, and both onDraw and
     * exporterBase64 draw this one path.
     */
    private val chemin = Path()
    private val pinceau = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.BLACK
        style = Paint.Style.STROKE
        strokeWidth = 2.5f
        strokeCap = Paint.Cap.ROUND
        strokeJoin = Paint.Join.ROUND
    }
    private val etat = PaveSignature()

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        canvas.drawColor(Color.WHITE)
        // Scaling by view size over logical size undoes versLogique: on a 1280×480 view, a touch
        // at x=640 is stored as 320 and drawn back at 640.
        val echelle = width / SignaturePolicy.LARGEUR.toFloat()
        val echelleY = height / SignaturePolicy.HAUTEUR.toFloat()
        canvas.save()
        canvas.scale(echelle, echelleY)
        canvas.drawPath(chemin, pinceau)
        canvas.restore()
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        // On a frozen pad the event is declined, so neither the path nor the ink flag changes.
        if (!etat.accepteEncre()) return false
        val (lx, ly) = SignaturePolicy.versLogique(event.x, event.y, width, height)
        when (event.action) {
            MotionEvent.ACTION_DOWN -> {
                chemin.moveTo(lx, ly)
                // Un point posé sans déplacement compte comme encre.
                chemin.lineTo(lx + 0.01f, ly)
                etat.noterEncre()
                // Le geste appartient au pavé, pas au parent.
                parent?.requestDisallowInterceptTouchEvent(true)
            }
            MotionEvent.ACTION_MOVE -> chemin.lineTo(lx, ly)
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL ->
                parent?.requestDisallowInterceptTouchEvent(false)
            else -> return super.onTouchEvent(event)
        }
        // Only handled actions reach this redraw; other actions have already returned.
        invalidate()
        return true
    }

    fun aDeLEncre(): Boolean = etat.aDeLEncre()
    fun estFigee(): Boolean = etat.estFigee()

    /** « Enregistrer » : fige le pavé ; faux sans encre (rien à sceller). */
    fun enregistrer(): Boolean = etat.enregistrer()

    fun effacer() {
        // The path and the state are reset together, so after effacer the pad shows no ink and
        // reports none.
        chemin.reset()
        etat.effacer()
        invalidate()
    }

    /** PNG 640×240 en base64 ; null si le rendu échoue. */
    fun exporterBase64(): String? = runCatching {
        val image = Bitmap.createBitmap(
            SignaturePolicy.LARGEUR,
            SignaturePolicy.HAUTEUR,
            Bitmap.Config.ARGB_8888,
        )
        val toile = Canvas(image)
        toile.drawColor(Color.WHITE)
        toile.drawPath(chemin, pinceau)
        val octets = ByteArrayOutputStream()
        image.compress(Bitmap.CompressFormat.PNG, 100, octets)
        // Any failure while rendering or encoding is caught by runCatching and turns into a null
        // result.
        image.recycle()
        Base64.encodeToString(octets.toByteArray(), Base64.NO_WRAP)
    }.getOrNull()
}
