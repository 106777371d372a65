/*
 * Calls each ApiClient and LivraisonApi endpoint against the server that Banc starts before every
 * test and stops after it. The helper ok casts the result to Success, so any other result fails
 * the test with a ClassCastException at that call. The first test threads one token through every
 * call up to logout, after which the same token is refused. The others check refusals and a port
 * where nothing listens.
 */
package ci.sotaci.scanner.net

import ci.sotaci.scanner.Banc
import ci.sotaci.scanner.livraison.PositionRetenue
import ci.sotaci.scanner.stubs.ServeurFactice
import java.io.File
import java.net.ServerSocket
import java.time.LocalDate
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ApiClientTest {
    private lateinit var serveur: ServeurFactice

    @Before fun setUp() { serveur = Banc.demarrer() }

    @After fun tearDown() = Banc.arreter()

    private fun <T> ok(r: ApiResult<T>): T = (r as ApiResult.Success).data

    @Test fun chaqueAppelReussi() {
        val jeton = ok(ApiClient.login("bureau1", "secret2")).token
        assertEquals(Profil("bureau1", "Awa Traoré", false, false), ok(ApiClient.moi(jeton)))
        val s = ok(ApiClient.scan(jeton, "BL-1004", "scanner", "camera", PositionRetenue(5.3, -4.0, 8f)))
        assertEquals("en_livraison", (s as ScanResponse.Scanner).toStatus)
        assertEquals(5.3, serveur.scans.last().lat!!, 0.0)
        // The verifier mode answers with the Verifier subtype and reports the status that the
        // scanner call just set.
        assertEquals("en_livraison", (ok(ApiClient.scan(jeton, "BL-1004", "verifier", "saisie", null)) as ScanResponse.Verifier).status)
        assertEquals("a_livrer", ok(ApiClient.apercu(jeton, "1004", "saisie")).etatChauffeur)
        // Both scans of BL-1004 made above appear in today's history.
        assertEquals(2, ok(ApiClient.historique(jeton, LocalDate.now())).lignes.count { it.blCode == "BL-1004" })
        assertTrue(ApiClient.webSession(jeton)!!.startsWith("https://app.console.example/session/"))
        // The bytes start with a RIFF header and a WEBP tag while the file ends in .bin; the
        // recorded type shows that the extension does not decide it.
        val webp = File.createTempFile("photo", ".bin").apply { writeBytes("RIFF\u0000\u0000\u0000\u0000WEBPVP8 ".toByteArray()) }
        ok(ApiClient.photo(jeton, "u-1", "1004", "2025-01-12T10:00:00Z", webp))
        assertEquals("image/webp", serveur.photos.single().type)
        ok(ApiClient.logout(jeton))
        assertEquals(401, (ApiClient.moi(jeton) as ApiResult.HttpError).status)

        assertEquals("Boutique Adjamé", ok(LivraisonApi.resoudre("LIV-A1")).clientNom)
        val premiere = ok(LivraisonApi.enregistrer("LIV-A1", "2025-01-12T10:00:00Z", null, null, null, null))
        assertEquals(ResultatLivraison(false, "2025-01-12T10:00:00Z"), premiere)
        // A second record for the same code returns true with the first timestamp, not the new
        // one.
        assertEquals(ResultatLivraison(true, "2025-01-12T10:00:00Z"), ok(LivraisonApi.enregistrer("LIV-A1", "2025-01-13T09:00:00Z", 5.0, -4.0, 3f, null)))
    }

    @Test fun refus401Et409() {
        val refus = ApiClient.login("bureau1", "faux") as ApiResult.HttpError
        assertEquals(401, refus.status)
        assertEquals("Identifiant ou mot de passe incorrect", refus.message)
        assertEquals(401, (ApiClient.scan("inconnu", "BL-1001", "scanner", "saisie", null) as ApiResult.HttpError).status)
        assertNull(ApiClient.webSession("inconnu"))

        val jeton = ok(ApiClient.login("chauffeur1", "secret1")).token
        val conflit = ApiClient.scan(jeton, "5000", "scanner", "camera", null) as ApiResult.HttpError
        assertEquals(409, conflit.status)
        // The 409 result keeps the response body, which here names BL-5002.
        assertTrue(conflit.corps!!.contains("BL-5002"))
        assertEquals(409, (ApiClient.apercu(jeton, "5000", "camera") as ApiResult.HttpError).status)
    }

    @Test fun panneReseau() {
        // ServerSocket(0) takes a free port and closes it when use exits, so the connection is
        // refused and no HTTP answer exists.
        ApiClient.baseUrl = "http://127.0.0.1:" + ServerSocket(0).use { it.localPort }
        assertTrue(ApiClient.login("bureau1", "secret2") is ApiResult.NetworkError)
        assertNull(ApiClient.webSession("jeton"))
        assertTrue(LivraisonApi.resoudre("LIV-A1") is ApiResult.NetworkError)
    }
}
