// Stand-in for the SOTACI backend (API, delivery documents, photos, update manifest and APK file),
// used by the tests and by the start command: in memory over a seed JSON file, on 127.0.0.1.
package ci.sotaci.scanner.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.time.LocalDate
import java.time.OffsetDateTime
import java.time.ZoneId
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter
import java.time.temporal.ChronoUnit
import java.util.UUID
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Serveur factice du backend, sur un port libre de 127.0.0.1. État en mémoire chargé depuis la
 * graine (par défaut `stubs/donnees.json`) : utilisateurs, jetons, BL et statuts, scans (déjà faits
 * compris), documents
 * à livrer, photos reçues, manifeste de mise à jour et APK. Règles réelles, aucune réponse figée.
 */
class ServeurFactice(graine: File = File("stubs/donnees.json")) {

    /** Scan enregistré : qui, quel BL, quelle transaction, statut après le scan, quand, où. */
    data class Scan(
        val username: String,
        val numOrd: String,
        val blCode: String,
        val tx: String,
        val status: String,
        val quand: ZonedDateTime,
        val lat: Double?,
        val lng: Double?,
    )

    /** Photo reçue : champs du formulaire, type du fichier et ses octets. */
    class Photo(val uuid: String, val numOrd: String, val prisLe: String?, val type: String?, val octets: ByteArray)

    /** Livraison enregistrée par code de preuve. */
    data class Livraison(
        val code: String,
        val livreeLe: String,
        val lat: Double?,
        val lng: Double?,
        val precisionM: Double?,
        val signature: String?,
    )

    private class Refus(val code: Int, message: String, val choix: JSONArray? = null) : Exception(message)

    private class Reponse(val code: Int, val octets: ByteArray, val type: String = "application/json; charset=utf-8") {
        constructor(code: Int, json: JSONObject) : this(code, json.toString().toByteArray())
    }

    private val donnees = JSONObject(graine.readText())
    private val utilisateurs = donnees.getJSONArray("utilisateurs").objets()
    private val bls = donnees.getJSONArray("bls").objets()
    private val documents = donnees.getJSONArray("documents").objets()
    private val miseAJour = donnees.getJSONObject("mise_a_jour")
    private val jetons = mutableMapOf<String, JSONObject>()
    private val scansFaits = donnees.optJSONArray("scans")?.objets().orEmpty().map {
        Scan(
            it.getString("username"), it.getString("num_ord"), it.getString("bl_code"), it.getString("tx"),
            it.getString("status"), OffsetDateTime.parse(it.getString("quand")).atZoneSameInstant(ZoneId.systemDefault()), null, null,
        )
    }.toMutableList()
    private val photosRecues = mutableListOf<Photo>()
    private val livraisonsFaites = mutableListOf<Livraison>()
    private val serveur = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/") { traiter(it) }
    }

    /** Adresse de base, sans barre finale. */
    val url = "http://127.0.0.1:${serveur.address.port}"

    val scans: List<Scan> get() = synchronized(this) { scansFaits.toList() }
    val photos: List<Photo> get() = synchronized(this) { photosRecues.toList() }
    val livraisons: List<Livraison> get() = synchronized(this) { livraisonsFaites.toList() }

    /** Statut du (premier) BL de ce bl_code ou num_ord ; null s'il est inconnu. */
    fun statut(code: String): String? = synchronized(this) { trouver(code).firstOrNull()?.getString("status") }

    fun demarrer(): ServeurFactice = apply { serveur.start() }

    fun arreter() = serveur.stop(0)

    private fun traiter(ech: HttpExchange) {
        val corps = ech.requestBody.readBytes()
        val r = try {
            synchronized(this) { router(ech, corps) }
        } catch (e: Refus) {
            Reponse(e.code, JSONObject().put("message", e.message).put("choix", e.choix))
        } catch (e: JSONException) {
            Reponse(400, JSONObject().put("message", "JSON invalide : ${e.message}"))
        } catch (e: Exception) {
            Reponse(500, JSONObject().put("message", e.toString()))
        }
        ech.responseHeaders.set("Content-Type", r.type)
        ech.sendResponseHeaders(r.code, r.octets.size.toLong())
        ech.responseBody.use { it.write(r.octets) }
    }

    private fun router(ech: HttpExchange, corps: ByteArray): Reponse {
        val chemin = ech.requestURI.path
        val requete = (ech.requestURI.rawQuery ?: "").split('&').filter { '=' in it }.associate {
            URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('='), "UTF-8")
        }
        val livraison = chemin.startsWith("/api/livraison/")
        fun json() = JSONObject(String(corps, Charsets.UTF_8))
        return when (ech.requestMethod + " " + if (livraison) "/api/livraison/*" else chemin) {
            "POST /api/login" -> login(json())
            "GET /api/moi" -> Reponse(200, JSONObject(utilisateur(ech), arrayOf("username", "name", "chauffeur", "porte_chauffeur")))
            "POST /api/logout" -> {
                jetons.remove(jeton(ech))
                Reponse(200, JSONObject().put("message", "Déconnecté"))
            }
            "POST /api/scan" -> scan(utilisateur(ech), json())
            "GET /api/apercu" -> {
                utilisateur(ech)
                apercu(requete["code"] ?: "")
            }
            "GET /api/historique" -> historique(utilisateur(ech), requete["date"])
            "POST /api/web-session" -> {
                utilisateur(ech)
                Reponse(200, JSONObject().put("url", "https://app.console.example/session/${UUID.randomUUID()}"))
            }
            "POST /api/photos" -> {
                utilisateur(ech)
                photo(ech, corps)
            }
            "GET /api/livraison/*" -> Reponse(200, JSONObject().put("document", JSONObject(document(chemin), CHAMPS_DOCUMENT)))
            "POST /api/livraison/*" -> enregistrer(document(chemin), json())
            "GET /update-manifest" ->
                Reponse(200, JSONObject(miseAJour, arrayOf("versionName", "versionCode")).put("url", "$url/apk/scanner.apk"))
            "GET /apk/scanner.apk" ->
                Reponse(200, ByteArray(miseAJour.getInt("taille")) { (it % 251).toByte() }, "application/vnd.android.package-archive")
            else -> throw Refus(404, "Route inconnue : ${ech.requestMethod} $chemin")
        }
    }

    private fun login(o: JSONObject): Reponse {
        val u = utilisateurs.find { it.getString("username") == o.optString("username") && it.getString("password") == o.optString("password") }
            ?: throw Refus(401, "Identifiant ou mot de passe incorrect")
        val jeton = UUID.randomUUID().toString()
        jetons[jeton] = u
        return Reponse(200, JSONObject().put("token", jeton).put("user", JSONObject(u, arrayOf("username", "name"))))
    }

    private fun jeton(ech: HttpExchange): String =
        ech.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")?.takeIf { it in jetons }
            ?: throw Refus(401, "Session absente ou expirée")

    private fun utilisateur(ech: HttpExchange): JSONObject = jetons.getValue(jeton(ech))

    private fun trouver(code: String) = bls.filter { it.getString("bl_code") == code || it.getString("num_ord") == code }

    /** Le BL unique de ce code : 404 si aucun, 409 avec le choix si plusieurs. */
    private fun unBl(code: String): JSONObject {
        val trouves = trouver(code)
        if (trouves.isEmpty()) throw Refus(404, "Aucun BL pour le code $code")
        if (trouves.size > 1) {
            val choix = JSONArray(trouves.map { JSONObject(it, arrayOf("bl_code", "client_nom", "bl_date")) })
            throw Refus(409, "Plusieurs BL correspondent au code $code", choix)
        }
        return trouves[0]
    }

    private fun scan(u: JSONObject, o: JSONObject): Reponse {
        val bl = unBl(o.optString("code"))
        val avant = bl.getString("status")
        val tx = o.optString("mode")
        val reponse = JSONObject()
        when (tx) {
            "verifier" -> reponse.put("status", avant)
            "scanner" -> {
                val apres = ETAPES.getOrNull(ETAPES.indexOf(avant) + 1) ?: throw Refus(422, "BL déjà livré : statut final")
                if (u.optBoolean("chauffeur") && apres != "delivered") {
                    throw Refus(422, "Un chauffeur ne peut livrer qu'un BL en livraison (statut : $avant)")
                }
                bl.put("status", apres)
                reponse.put("from_status", avant).put("to_status", apres)
            }
            else -> throw Refus(400, "Mode inconnu : $tx")
        }
        val statut = bl.getString("status")
        scansFaits += Scan(
            u.getString("username"), bl.getString("num_ord"), bl.getString("bl_code"), tx, statut,
            ZonedDateTime.now(), nombre(o, "lat"), nombre(o, "lng"),
        )
        val chronologie = scansFaits.filter { it.numOrd == bl.getString("num_ord") && it.blCode == bl.getString("bl_code") }.map {
            JSONObject().put("colour_suffix", couleur(it.status)).put("username", it.username).put("tx", it.tx)
                .put("scanned_at", it.quand.toOffsetDateTime().truncatedTo(ChronoUnit.SECONDS).toString())
        }
        return Reponse(200, reponse.put("bl", blJson(bl)).put("colour", couleur(statut)).put("chronologie", JSONArray(chronologie)))
    }

    private fun apercu(code: String): Reponse {
        val bl = unBl(code)
        val statut = bl.getString("status")
        val etat = when (statut) {
            "en_livraison" -> "a_livrer"
            "delivered" -> "deja_livre"
            else -> "bloque"
        }
        return Reponse(200, JSONObject().put("bl", blJson(bl)).put("status", statut).put("etat_chauffeur", etat))
    }

    /** Les scans du jour (fuseau local du serveur) faits par cet utilisateur. */
    private fun historique(u: JSONObject, date: String?): Reponse {
        val jour = runCatching { LocalDate.parse(date) }.getOrNull() ?: throw Refus(400, "Date invalide : $date")
        val lignes = scansFaits.filter { it.username == u.getString("username") && it.quand.toLocalDate() == jour }.map { s ->
            val bl = bls.first { it.getString("num_ord") == s.numOrd && it.getString("bl_code") == s.blCode }
            JSONObject().put("heure", s.quand.format(HEURE)).put("num_ord", s.numOrd).put("bl_code", s.blCode)
                .put("client_nom", bl.opt("client_nom"))
        }
        return Reponse(200, JSONObject().put("date", jour.toString()).put("total", lignes.size).put("lignes", JSONArray(lignes)))
    }

    private fun photo(ech: HttpExchange, corps: ByteArray): Reponse {
        val limite = ech.requestHeaders.getFirst("Content-Type")?.substringAfter("boundary=", "")?.trim('"')
        if (limite.isNullOrEmpty()) throw Refus(400, "Corps multipart attendu")
        // Latin-1 maps every byte to one char, so the parts' bytes survive the split unchanged.
        val parties = String(corps, Charsets.ISO_8859_1).split("--$limite").mapNotNull { bloc ->
            val (entetes, contenu) = bloc.split("\r\n\r\n", limit = 2).takeIf { it.size == 2 } ?: return@mapNotNull null
            val nom = NOM_PARTIE.find(entetes)?.groupValues?.get(1) ?: return@mapNotNull null
            nom to Pair(TYPE_PARTIE.find(entetes)?.groupValues?.get(1), contenu.removeSuffix("\r\n").toByteArray(Charsets.ISO_8859_1))
        }.toMap()
        fun champ(nom: String) = parties[nom]?.let { String(it.second, Charsets.UTF_8) }
        val (type, octets) = parties["photo"] ?: throw Refus(400, "Fichier photo manquant")
        val numOrd = champ("num_ord") ?: ""
        if (bls.none { it.getString("num_ord") == numOrd }) throw Refus(404, "BL inconnu : $numOrd")
        val uuid = champ("uuid") ?: throw Refus(400, "uuid manquant")
        photosRecues += Photo(uuid, numOrd, champ("pris_le"), type, octets)
        return Reponse(201, JSONObject().put("uuid", uuid).put("num_ord", numOrd))
    }

    private fun document(chemin: String): JSONObject {
        val code = chemin.removePrefix("/api/livraison/")
        return documents.find { it.getString("code") == code } ?: throw Refus(404, "Document inconnu : $code")
    }

    /** Enregistre la livraison une seule fois ; ensuite deja_livree avec la première date. */
    private fun enregistrer(doc: JSONObject, o: JSONObject): Reponse {
        val livreeLe = if (o.isNull("livree_le")) "" else o.getString("livree_le")
        if (runCatching { OffsetDateTime.parse(livreeLe) }.isFailure) throw Refus(422, "livree_le manquant ou illisible")
        if (!doc.isNull("delivered_at")) {
            return Reponse(200, JSONObject().put("deja_livree", true).put("delivered_at", doc.getString("delivered_at")))
        }
        doc.put("delivered_at", livreeLe)
        livraisonsFaites += Livraison(
            doc.getString("code"), livreeLe, nombre(o, "lat"), nombre(o, "lng"), nombre(o, "precision_m"),
            if (o.isNull("signature")) null else o.getString("signature"),
        )
        return Reponse(200, JSONObject().put("deja_livree", false).put("delivered_at", livreeLe))
    }

    private fun blJson(bl: JSONObject) = JSONObject(bl, arrayOf("num_ord", "bl_code", "client_nom", "bl_date"))

    private fun couleur(statut: String) = COULEURS.getOrNull(ETAPES.indexOf(statut))

    private fun nombre(o: JSONObject, champ: String) = if (o.isNull(champ)) null else o.getDouble(champ)

    private fun JSONArray.objets() = (0 until length()).map { getJSONObject(it) }

    private companion object {
        val ETAPES = listOf(
            "programme_chargement", "verif_commerciale", "tire", "en_chargement", "chargement_termine", "en_livraison", "delivered",
        )
        val COULEURS = listOf("gris", "bleu", "violet", "orange", "jaune", "cyan", "vert")
        val CHAMPS_DOCUMENT = arrayOf("typ_pie", "num_ser", "num_pie", "client_nom", "delivered_at")
        val HEURE: DateTimeFormatter = DateTimeFormatter.ofPattern("HH:mm")
        val NOM_PARTIE = Regex("; name=\"([^\"]*)\"")
        val TYPE_PARTIE = Regex("Content-Type: *([^\\r\\n]+)", RegexOption.IGNORE_CASE)
    }
}
