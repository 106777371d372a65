/*
 * Draws one stroke on a measured signature pad, then checks the Base64 PNG export, the seal and
 * the clearing in turn. Each export is decoded back to a bitmap so its pixels can be read. The
 * order matters: sealing must come after the ink, and clearing must undo both the ink and the
 * seal.
 */
package ci.sotaci.scanner.livraison

import android.graphics.BitmapFactory
import android.graphics.Color
import android.util.Base64
import android.view.MotionEvent
import android.view.View
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode

/** Real drawing and PNG encoding need the native graphics. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@RunWith(RobolectricTestRunner::class)
class SignatureViewTest {

    @Test fun encreScelleEffaceEtExport() {
        // A pad twice the logical size: strokes are stored at half scale.
        val pave = SignatureView(RuntimeEnvironment.getApplication())
        pave.measure(View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY))
        pave.layout(0, 0, 1280, 480)
        // Returns true only if the pad consumed all three events; map dispatches every event
        // before all checks the results. The stroke runs from view x 200 to 1000, which is logical
        // x 100 to 500.
        fun trait(y: Float) = listOf(MotionEvent.ACTION_DOWN to 200f, MotionEvent.ACTION_MOVE to 1000f, MotionEvent.ACTION_UP to 1000f)
            .map { (action, x) -> pave.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0)) }.all { it }
        fun image() = Base64.decode(pave.exporterBase64(), Base64.NO_WRAP).let { BitmapFactory.decodeByteArray(it, 0, it.size) }

        assertTrue(trait(240f))
        assertTrue(pave.exporterBase64()!!.length <= SignaturePolicy.MAX_BASE64)
        val png = image()
        assertEquals(640 to 240, png.width to png.height)
        // View (600, 240) is logical (300, 120): inked; far from the stroke stays white.
        assertTrue(Color.red(png.getPixel(300, 120)) < 128)
        assertEquals(Color.WHITE, png.getPixel(300, 20))

        assertTrue(pave.enregistrer())
        // Once sealed, the pad refuses at least one event, and the stroke at y 400 (logical 200)
        // leaves no ink.
        assertFalse(trait(400f))
        assertEquals(Color.WHITE, image().getPixel(300, 200))

        pave.effacer()
        assertFalse(pave.aDeLEncre() || pave.estFigee())
        assertEquals(Color.WHITE, image().getPixel(300, 120))
        // An empty pad cannot be sealed.
        assertFalse(pave.enregistrer())
    }
}
