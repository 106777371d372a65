package ci.sotaci.scanner.ui

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.app.Activity
import android.graphics.drawable.Animatable
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.ImageView
import ci.sotaci.scanner.R

/**
 * Petite présentation de l'éléphant au lancement, jouée UNE fois par
 * process, jamais bloquante (toucher = skip), et sautée quand
 * `ANIMATOR_DURATION_SCALE` vaut 0. Voir [IntroPolicy].
 */
object IntroOverlay {
    private const val DISPLAY_MS = 1200L
    private const val FADE_MS = 200L
    /**
     * This flag is process-wide and resets only when the process restarts.
     */
    private var hasPlayed = false

    fun playIfNeeded(activity: Activity, root: ViewGroup, onFinished: () -> Unit = {}) {
        val animatorScale = Settings.Global.getFloat(
            activity.contentResolver,
            Settings.Global.ANIMATOR_DURATION_SCALE,
            1f
        )
        if (!IntroPolicy.doitJouer(animatorScale, hasPlayed)) {
            // onFinished still runs when the intro is skipped, so callers can always chain on it.
            onFinished()
            return
        }
        // It is set before the overlay is added, so a second call during playback skips instead of
        // stacking overlays.
        hasPlayed = true

        val overlay = LayoutInflater.from(activity)
            .inflate(R.layout.overlay_intro, root, false)
        root.addView(overlay)

        val elephant = overlay.findViewById<ImageView>(R.id.intro_elephant)
        (elephant.drawable as? Animatable)?.start()

        // Garde anti double-fire : le timeout et le tap peuvent tous deux
        // lancer dismiss ; seul le premier joue le fondu.
        var dismissed = false

        val handler = Handler(Looper.getMainLooper())
        val dismiss = Runnable {
            if (dismissed) return@Runnable
            dismissed = true
            overlay.animate().alpha(0f).setDuration(FADE_MS).setListener(
                object : AnimatorListenerAdapter() {
                    // onFinished fires only after the fade, about 1400 ms after start on timeout,
                    // or FADE_MS after a tap.
                    override fun onAnimationEnd(animation: Animator) {
                        root.removeView(overlay)
                        onFinished()
                    }
                }
            ).start()
        }

        handler.postDelayed(dismiss, DISPLAY_MS)
        overlay.setOnClickListener {
            // The pending timeout is removed so it does not fire later. The dismissed flag still
            // guards the fade.
            handler.removeCallbacks(dismiss)
            dismiss.run()
        }
    }
}
