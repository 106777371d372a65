/*
 * Checks a remote manifest for a newer scanner build and, when one exists, downloads it and starts
 * its install. Each stage is both recorded in UpdateFlowState and passed to the caller's callback.
 * checkAndPrompt drives the flow and runs fetchManifest and downloadApk on Dispatchers.IO, each
 * with its own lazily built OkHttp client. The recorded state is shared between calls, so once
 * Installation is recorded, later checks stop at once. ENDPOINT is mutable and read on every
 * fetch, so it must be set before a check begins.
 */
package ci.sotaci.scanner.update

import android.content.Context
import androidx.core.content.pm.PackageInfoCompat
import java.io.File
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * Self-service OTA update check.
 *
 * The check:
 *   1. GETs [ENDPOINT] to read the latest published scanner build ([UpdateManifest]).
 *   2. Compares the installed version code to the manifest's {@code versionCode}. Not newer → no-op.
 *   3. Checks that the app may install packages ([SilentInstaller.canInstall]); otherwise reports
 *      [UpdateFlowState.PermissionRequise].
 *   4. Downloads the APK from the manifest URL into {@code cacheDir/scanner-latest.apk} via
 *      the long-timeout [downloadHttp], reporting progress.
 *   5. Hands the file to the package installer ([SilentInstaller.install]).
 *
 * Any failure along the way is recorded and reported as [UpdateFlowState.Erreur].
 */
object UpdateChecker {
    /** The update manifest address, a setting pointed at the stand-in by tests and the start. */
    var ENDPOINT = "https://updates.example/api/v1/app/update-manifest"

    /**
     * Connect and read limits for the manifest request, so an unreachable server ends the check as
     * Erreur within seconds.
     */
    private const val MANIFEST_TIMEOUT_SECONDS = 5L

    /**
     * Per-operation connect and read limits for the APK transfer; a read timeout applies to each
     * read, not to the whole download.
     */
    private const val DOWNLOAD_TIMEOUT_SECONDS = 120L

    private const val DOWNLOAD_FILE_NAME = "scanner-latest.apk"

    /**
     * Each read copies up to 64 KiB, which is also the finest step at which progress can change.
     */
    private const val BUFFER_SIZE = 64 * 1024

    /**
     * Built on first use and reused for every manifest fetch.
     */
    internal val http: OkHttpClient by lazy {
        OkHttpClient.Builder()
            .connectTimeout(MANIFEST_TIMEOUT_SECONDS, TimeUnit.SECONDS)
            .readTimeout(MANIFEST_TIMEOUT_SECONDS, TimeUnit.SECONDS)
            .build()
    }

    private val downloadHttp: OkHttpClient by lazy {
        OkHttpClient.Builder()
            .connectTimeout(DOWNLOAD_TIMEOUT_SECONDS, TimeUnit.SECONDS)
            .readTimeout(DOWNLOAD_TIMEOUT_SECONDS, TimeUnit.SECONDS)
            .build()
    }

    /**
     * Fetch the manifest and, when a newer build is published, download it and hand it to the
     * system installer.
     *
     * [onProgress] reports where we are so the caller can show a progress bar; download progress
     * is posted on the main thread and deduped so it fires only when the visible percentage changes.
     *
     * Any failure is surfaced as [UpdateFlowState.Erreur]; if an install is already under way,
     * only [UpdateFlowState.Installation] is reported again.
     */
    suspend fun checkAndPrompt(
        context: Context,
        onProgress: (UpdateFlowState) -> Unit = {},
    ) {
        // Guards against a second check starting another download while the installer from an
        // earlier run may still be active.
        if (UpdateFlowState.current == UpdateFlowState.Installation) {
            onProgress(UpdateFlowState.Installation)
            return
        }
        val manifest = withContext(Dispatchers.IO) { fetchManifest() }
        if (manifest == null) {
            UpdateFlowState.record(UpdateFlowState.Erreur)
            onProgress(UpdateFlowState.Erreur)
            return
        }
        val installee = context.packageManager.getPackageInfo(context.packageName, 0)
        // An equal version code counts as up to date. With installed 42, a manifest of 42 gives
        // AJour and 43 continues.
        if (manifest.versionCode <= PackageInfoCompat.getLongVersionCode(installee)) {
            UpdateFlowState.record(UpdateFlowState.AJour)
            onProgress(UpdateFlowState.AJour)
            return
        }

        // From here on, the application context is used for the permission check, the cache file
        // and the installer.
        val appContext = context.applicationContext
        if (!SilentInstaller.canInstall(appContext)) {
            UpdateFlowState.record(UpdateFlowState.PermissionRequise)
            onProgress(UpdateFlowState.PermissionRequise)
            return
        }

        // runCatching turns any exception thrown by downloadApk into null, which is then reported
        // as Erreur.
        val apk =
            withContext(Dispatchers.IO) { runCatching { downloadApk(appContext, manifest.url, onProgress) }.getOrNull() }
        if (apk == null) {
            UpdateFlowState.record(UpdateFlowState.Erreur)
            onProgress(UpdateFlowState.Erreur)
            return
        }
        // Recorded before install is called, so the guard at the top sees Installation while the
        // installer runs.
        UpdateFlowState.record(UpdateFlowState.Installation)
        onProgress(UpdateFlowState.Installation)

        // An exception during install is treated the same as a false result.
        val installStarted =
            withContext(Dispatchers.IO) { runCatching { SilentInstaller.install(appContext, apk) }.getOrDefault(false) }
        // When the install starts, nothing more is reported, and Installation stays the recorded
        // state.
        if (!installStarted) {
            UpdateFlowState.record(UpdateFlowState.Erreur)
            onProgress(UpdateFlowState.Erreur)
        }
    }

    /**
     * Blocking GET of [ENDPOINT]; null on any network/parse failure or non-2xx response.
     * Called on Dispatchers.IO.
     */
    internal fun fetchManifest(): UpdateManifest? {
        return try {
            val request = Request.Builder().url(ENDPOINT).get().build()
            http.newCall(request).execute().use { response ->
                if (!response.isSuccessful) return null
                val body = response.body ?: return null
                UpdateManifest.parse(body.string())
            }
        } catch (_: Exception) {
            // Network down, malformed JSON, anything — we stay on the installed build.
            null
        }
    }

    /**
     * Stream the APK from [url] into cacheDir and return the file. Throws on an HTTP error or a
     * write failure (the caller's runCatching turns that into [UpdateFlowState.Erreur]). Progress is
     * reported via [onProgress] as a downloading [UpdateFlowState], deduped to the visible percent.
     */
    internal suspend fun downloadApk(
        appContext: Context,
        url: String,
        onProgress: (UpdateFlowState) -> Unit,
    ): File {
        val request = Request.Builder().url(url).get().build()
        downloadHttp.newCall(request).execute().use { response ->
            if (!response.isSuccessful) error("APK download HTTP ${response.code}")
            val body = response.body ?: error("APK download: empty body")
            val total = body.contentLength()
            // Always the same file name. outputStream truncates any earlier download instead of
            // appending to it.
            val out = File(appContext.cacheDir, DOWNLOAD_FILE_NAME)
            var written = 0L
            // Starting at -1 means the first chunk is reported, unless its pct is itself -1.
            var lastPct = -1
            out.outputStream().use { sink ->
                body.byteStream().use { input ->
                    val buffer = ByteArray(BUFFER_SIZE)
                    while (true) {
                        val read = input.read(buffer)
                        if (read < 0) break
                        sink.write(buffer, 0, read)
                        written += read
                        val state = UpdateFlowState.telechargement(written, total)
                        // Reports only when the percentage changes. With 160 chunks of 64 KiB
                        // against a 10 MiB total, about 100 reports go out instead of 160.
                        if (state.pct != lastPct) {
                            lastPct = state.pct
                            UpdateFlowState.record(state)
                            // Recorded on the IO thread first, then delivered on the main thread,
                            // suspending the copy loop until the callback has run.
                            withContext(Dispatchers.Main) { onProgress(state) }
                        }
                    }
                }
            }
            // Returns from inside use, so the response is closed before the caller receives the
            // file.
            return out
        }
    }
}
