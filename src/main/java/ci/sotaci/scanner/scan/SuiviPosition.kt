/*
 * Keeps the best known location from the system GPS and network providers. demarrer registers one
 * listener per enabled provider and seeds the state with each provider's last known fix. Every fix
 * goes through garder, which asks MeilleurFix whether to replace derniere. actuelle turns the
 * retained fix into a PositionRetenue through PositionPolicy, and arreter unregisters the
 * listener.
 */
package ci.sotaci.scanner.scan

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Bundle
import android.os.Looper
import android.os.SystemClock
import androidx.core.content.ContextCompat
import ci.sotaci.scanner.livraison.PositionPolicy
import ci.sotaci.scanner.livraison.PositionRetenue

/**
 * Suivi continu de la position : fix GPS et réseau du LocationManager
 * système, retenus selon [MeilleurFix].
 */
class SuiviPosition(private val context: Context) {
    private var manager: LocationManager? = null
    private var derniere: Location? = null

    private val ecoute = object : LocationListener {
        @Deprecated("Requis avant l'API 29")
        override fun onStatusChanged(provider: String?, status: Int, extras: Bundle?) {}
        override fun onProviderEnabled(provider: String) {}
        override fun onProviderDisabled(provider: String) {}
        override fun onLocationChanged(location: Location) = garder(location)
    }

    fun autorisee(): Boolean =
        ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) ==
            PackageManager.PERMISSION_GRANTED ||
            ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) ==
            PackageManager.PERMISSION_GRANTED

    fun demarrer() {
        // A non-null manager marks tracking as started, so repeated calls do nothing.
        if (manager != null || !autorisee()) return
        val lm = ContextCompat.getSystemService(context, LocationManager::class.java) ?: return
        manager = lm
        listOf(LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER).forEach { p ->
            runCatching {
                if (lm.isProviderEnabled(p)) {
                    lm.getLastKnownLocation(p)?.let(::garder)
                    // A minimum distance of 0 leaves INTERVALLE_MS as the only throttle, and
                    // callbacks run on the main thread.
                    lm.requestLocationUpdates(p, INTERVALLE_MS, 0f, ecoute, Looper.getMainLooper())
                }
            }
        }
    }

    fun arreter() {
        manager?.let { runCatching { it.removeUpdates(ecoute) } }
        // Clearing manager lets demarrer run again, while derniere is kept.
        manager = null
    }

    /** Meilleure position retenue, au format de la requête de livraison. */
    fun actuelle(): PositionRetenue {
        // With no fix yet, every field is null.
        val loc = derniere ?: return PositionRetenue(null, null, null)
        return PositionPolicy.retenir(
            autorisee(),
            loc.latitude,
            loc.longitude,
            precision(loc),
            ageMs(loc)
        )
    }

    private fun garder(nouveau: Location) {
        val ancienne = derniere
        // For example, an old fix at 20 m is replaced by a new one at 35 m (35 ≤ 40) but kept
        // against 45 m.
        derniere = if (
            ancienne == null ||
            MeilleurFix.garderNouveau(ageMs(ancienne), precision(ancienne), precision(nouveau))
        ) nouveau else ancienne
    }

    /**
     * A missing or zero accuracy counts as unknown.
     */
    private fun precision(l: Location): Float? =
        if (l.hasAccuracy() && l.accuracy > 0f) l.accuracy else null

    /**
     * Ages use the monotonic elapsed-realtime clock, converted from nanoseconds to milliseconds.
     */
    private fun ageMs(l: Location): Long =
        (SystemClock.elapsedRealtimeNanos() - l.elapsedRealtimeNanos) / 1_000_000

    companion object {
        const val INTERVALLE_MS = 10_000L
    }
}
