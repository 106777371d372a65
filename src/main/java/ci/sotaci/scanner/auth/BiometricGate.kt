/*
 * Decides at startup whether to show the biometric check, then runs the system prompt. etat turns
 * token presence and the status from peutAuthentifier into a Porte. lancer shows the prompt and
 * answers through one of two callbacks. Both use the same authenticator set, so the availability
 * check matches what the prompt accepts.
 */
package ci.sotaci.scanner.auth

import androidx.biometric.BiometricManager
import androidx.biometric.BiometricPrompt
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity
import ci.sotaci.scanner.R

/** Détermine si l'encadré biométrique s'affiche et déclenche le prompt. */
object BiometricGate {

    /**
     * With no token the result is DIRECT, whatever canAuthenticate holds. With a token, only
     * BIOMETRIC_SUCCESS gives BIOMETRIE, and any other status, such as none enrolled, gives
     * SANS_PORTE.
     */
    fun etat(tokenPresent: Boolean, canAuthenticate: Int): Porte {
        if (!tokenPresent) return Porte.DIRECT
        return if (canAuthenticate == BiometricManager.BIOMETRIC_SUCCESS) {
            Porte.BIOMETRIE
        } else {
            Porte.SANS_PORTE
        }
    }

    /**
     * Returns the raw status code, meant to be passed to etat as canAuthenticate.
     */
    fun peutAuthentifier(activity: FragmentActivity): Int =
        BiometricManager.from(activity).canAuthenticate(authentificateurs())

    // Biométrie faible + repli identifiants de l'appareil (PIN / schéma).
    // 255 = BIOMETRIC_WEAK, 32768 = DEVICE_CREDENTIAL.
    private fun authentificateurs(): Int = BiometricManager.Authenticators.BIOMETRIC_WEAK or
        BiometricManager.Authenticators.DEVICE_CREDENTIAL

    fun lancer(activity: FragmentActivity, onSuccess: () -> Unit, onEchec: () -> Unit) {
        val info = BiometricPrompt.PromptInfo.Builder()
            .setTitle(activity.getString(R.string.biometric_prompt_title))
            .setDescription(activity.getString(R.string.biometric_prompt_description))
            .setAllowedAuthenticators(authentificateurs())
            .build()
        // Callbacks run on the main thread. A rejected attempt calls neither callback; only a
        // terminal error, including a user cancel, reaches onEchec.
        BiometricPrompt(
            activity,
            ContextCompat.getMainExecutor(activity),
            object : BiometricPrompt.AuthenticationCallback() {
                override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult) = onSuccess()
                override fun onAuthenticationError(errorCode: Int, errString: CharSequence) = onEchec()
            },
        ).authenticate(info)
    }
}
