package ci.sotaci.scanner.photo

import android.content.Context
import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.CoroutineWorker
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import androidx.work.workDataOf
import ci.sotaci.scanner.auth.TokenStore
import ci.sotaci.scanner.net.ApiClient
import java.io.File
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Livraison différée d'une photo de BL. Le fichier reste sur disque jusqu'à la livraison, et le
 * Worker reçoit les identifiants via inputData.
 */
class EnvoiPhotoWorker(context: Context, params: WorkerParameters) :
    CoroutineWorker(context, params) {

    override suspend fun doWork(): Result {
        // Without uuid or numOrd no retry can succeed, so the work fails for good; prisLe alone
        // may be absent.
        val uuid = inputData.getString(UUID) ?: return Result.failure()
        val numOrd = inputData.getString(NUM_ORD) ?: return Result.failure()
        val prisLe = inputData.getString(PRIS_LE)
        val fichier = fichier(applicationContext, uuid)
        // With no file there is nothing left to send, and failure stops any further attempts.
        if (!fichier.exists()) return Result.failure()
        // A missing token is treated as passing, so the work is retried with backoff and the file
        // kept.
        val jeton = TokenStore.token(applicationContext) ?: return Result.retry()

        val resultat = withContext(Dispatchers.IO) { ApiClient.photo(jeton, uuid, numOrd, prisLe, fichier) }
        return when (IssueEnvoi.depuis(resultat)) {
            // The file is deleted only once the outcome is final; PLUS_TARD keeps it for the next
            // attempt.
            IssueEnvoi.FAIT, IssueEnvoi.ABANDON -> {
                fichier.delete()
                Result.success()
            }
            IssueEnvoi.PLUS_TARD -> Result.retry()
        }
    }

    companion object {
        const val ETIQUETTE = "photo-bl"

        private const val UUID = "uuid"
        private const val NUM_ORD = "num_ord"
        private const val PRIS_LE = "pris_le"

        /**
         * Travail unique par uuid (KEEP) : enfiler deux fois la même photo ne crée pas de doublon.
         * Le fichier reste sur disque le temps des tentatives, ce qui lui permet de survivre à un
         * arrêt de l'app.
         */
        fun enfiler(context: Context, uuid: String, numOrd: String, prisLe: String) {
            val donnees = workDataOf(UUID to uuid, NUM_ORD to numOrd, PRIS_LE to prisLe)
            // Retries wait 15 s, then about 30, 60 and so on, and only start while a network is
            // connected.
            val travail = OneTimeWorkRequestBuilder<EnvoiPhotoWorker>()
                .setInputData(donnees)
                .setConstraints(
                    Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build(),
                )
                .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 15, TimeUnit.SECONDS)
                .addTag(ETIQUETTE)
                .build()
            WorkManager.getInstance(context)
                .enqueueUniqueWork("$ETIQUETTE-$uuid", ExistingWorkPolicy.KEEP, travail)
        }

        /** Emplacement de la photo en attente, dans files/photos-bl. */
        fun fichier(context: Context, uuid: String): File =
            File(context.filesDir, "photos-bl").apply { mkdirs() }.let { File(it, "$uuid.jpg") }
    }
}
