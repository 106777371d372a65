package ci.sotaci.scanner.net

import ci.sotaci.scanner.auth.LoginResponse
import ci.sotaci.scanner.livraison.PositionRetenue
import ci.sotaci.scanner.photo.FormatPhoto
import java.io.File
import java.io.IOException
import java.time.LocalDate
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.asRequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONException
import org.json.JSONObject

/**
 * Parse le corps d'une réponse : Success avec le résultat parsé, ou
 * NetworkError si le JSON est invalide.
 */
fun <T> analyserReponse(bodyText: String, parse: (String) -> T): ApiResult<T> =
    try {
        // Only JSONException becomes NetworkError; other exceptions from parse propagate.
        ApiResult.Success(parse(bodyText))
    } catch (e: JSONException) {
        ApiResult.NetworkError(e.message ?: "JSONException")
    }

/**
 * Null for non-object bodies and for an absent or JSON-null "message".
 */
fun extractErrorMessage(bodyJson: String): String? =
    try {
        val root = JSONObject(bodyJson)
        if (root.has("message") && !root.isNull("message")) root.getString("message") else null
    } catch (e: Exception) {
        null
    }

/**
 * Client de l'API du backend. Appels bloquants (OkHttp), à lancer depuis Dispatchers.IO ;
 * le jeton de session part en en-tête `Authorization: Bearer`.
 */
object ApiClient {
    /** Adresse de base de l'API, sans barre finale ; les tests et le démarrage la pointent sur le serveur factice. */
    @Volatile
    var baseUrl: String = "https://app.console.example"

    private val http = OkHttpClient()

    private val TYPE_JSON = "application/json; charset=utf-8".toMediaType()

    fun login(username: String, password: String): ApiResult<LoginResponse> =
        appeler(
            requete(null, "/api/login").post(corpsJson("username" to username, "password" to password)),
            LoginResponse::parse,
        )

    fun moi(token: String): ApiResult<Profil> = appeler(requete(token, "/api/moi").get(), Profil::parse)

    fun logout(token: String): ApiResult<Unit> = appeler(requete(token, "/api/logout").post(corpsJson())) {}

    /** Mode "scanner" (fait avancer le statut du BL) ou "verifier" (lecture seule). */
    fun scan(
        token: String,
        code: String,
        mode: String,
        source: String,
        position: PositionRetenue?,
    ): ApiResult<ScanResponse> =
        appeler(
            requete(token, "/api/scan").post(
                corpsJson(
                    "code" to code,
                    "mode" to mode,
                    "source" to source,
                    "lat" to position?.lat,
                    "lng" to position?.lng,
                    "precision_m" to position?.precisionM,
                ),
            ),
            ScanResponse::parse,
        )

    fun apercu(token: String, code: String, source: String): ApiResult<ApercuResponse> =
        appeler(
            requete(token, "/api/apercu") {
                addQueryParameter("code", code)
                addQueryParameter("source", source)
            }.get(),
            ApercuResponse::parse,
        )

    fun historique(token: String, date: LocalDate): ApiResult<Historique> =
        appeler(requete(token, "/api/historique") { addQueryParameter("date", date.toString()) }.get(), Historique::parse)

    /** Adresse interne qui rouvre la session web, ou null sur tout échec. */
    fun webSession(token: String): String? {
        val result = appeler(requete(token, "/api/web-session").post(corpsJson())) { JSONObject(it).getString("url") }
        return (result as? ApiResult.Success)?.data
    }

    /** Envoi multipart de la photo d'un BL ; type et extension d'après ses premiers octets. */
    fun photo(token: String, uuid: String, numOrd: String, prisLe: String?, fichier: File): ApiResult<*> {
        val tete = ByteArray(12)
        val lus = fichier.inputStream().use { it.read(tete) }
        val format = FormatPhoto.depuis(tete.copyOf(maxOf(lus, 0)))
        val corps = MultipartBody.Builder()
            .setType(MultipartBody.FORM)
            .addFormDataPart("uuid", uuid)
            .addFormDataPart("num_ord", numOrd)
            .apply { if (prisLe != null) addFormDataPart("pris_le", prisLe) }
            .addFormDataPart(
                "photo",
                "$uuid.${format.extension}",
                fichier.asRequestBody(format.typeMime.toMediaType()),
            )
            .build()
        return appeler(requete(token, "/api/photos").post(corps)) {}
    }

    /** Requête vers [chemin] sous [baseUrl], avec le jeton en bearer s'il est donné. */
    internal fun requete(jeton: String?, chemin: String, regler: HttpUrl.Builder.() -> Unit = {}): Request.Builder =
        Request.Builder()
            .url("$baseUrl$chemin".toHttpUrl().newBuilder().apply(regler).build())
            .apply { if (jeton != null) header("Authorization", "Bearer $jeton") }

    /** Corps JSON ; une valeur null part en JSON null. */
    internal fun corpsJson(vararg champs: Pair<String, Any?>): RequestBody =
        JSONObject().apply { champs.forEach { (nom, valeur) -> put(nom, valeur ?: JSONObject.NULL) } }
            .toString()
            .toRequestBody(TYPE_JSON)

    /** Exécute : 2xx → [analyserReponse], autre statut → HttpError avec le corps, I/O → NetworkError. */
    internal fun <T> appeler(requete: Request.Builder, parse: (String) -> T): ApiResult<T> =
        try {
            http.newCall(requete.build()).execute().use { reponse ->
                val corps = reponse.body?.string() ?: ""
                if (reponse.isSuccessful) analyserReponse(corps, parse)
                else ApiResult.HttpError(reponse.code, extractErrorMessage(corps), corps)
            }
        } catch (e: IOException) {
            ApiResult.NetworkError(e.message ?: e.javaClass.simpleName)
        }
}
