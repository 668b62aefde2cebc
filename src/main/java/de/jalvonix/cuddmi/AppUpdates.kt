/*
 * Checks a fixed update server for a newer release of this app, downloads and verifies the APK,
 * and reports progress through a StateFlow of UpdateState. A single process-wide instance holds
 * this state. check runs on the IO dispatcher under a mutex. It fetches size-limited release
 * metadata, decodes it into an AppRelease, compares it with the installed package and with the
 * last verified release kept in shared preferences, and calls download when a newer build should
 * be fetched. download streams into a temporary file, runs verify, renames the file to its final
 * name and records the release. installationUri takes the same mutex to verify the cached file
 * again before handing out a FileProvider URI, while setAutomatic and schedule keep a periodic job
 * in line with the stored preference.
 */
package de.jalvonix.cuddmi

import android.app.job.JobInfo
import android.app.job.JobScheduler
import android.content.ComponentName
import android.content.Context
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.Uri
import android.os.Build

import androidx.core.content.FileProvider

import java.io.ByteArrayOutputStream
import java.io.File
import java.net.HttpURLConnection
import java.net.Proxy
import java.net.URI
import java.security.MessageDigest

import kotlin.coroutines.coroutineContext

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

import org.json.JSONObject

class AppUpdates private constructor(private val context: Context) {
    /**
     * Wall-clock time of the last completed check, kept only in memory, so the first check in a
     * new process always passes the throttle.
     */
    private var checkedAt = 0L
    /**
     * Holds the automatic flag and verifiedRelease, the encoded form of the last release whose APK
     * passed verification.
     */
    private val preferences = context.getSharedPreferences("app-updates", Context.MODE_PRIVATE)
    /**
     * Created on construction and holds only the cached APK and a partial download; download
     * deletes every other file and clearCached empties it.
     */
    private val directory = File(context.filesDir, "updates").apply { mkdirs() }
    /**
     * Serializes check and installationUri, so downloading, deleting and verifying the cached APK
     * never interleave.
     */
    private val mutex = Mutex()
    /**
     * Only the automatic flag is restored from storage; every other field starts from the
     * UpdateState defaults.
     */
    private val mutable = MutableStateFlow(
        UpdateState(automatic = preferences.getBoolean("automatic", false))
    )
    val state = mutable.asStateFlow()

    val channel = "stable"
    private val base = URI("https://update.example/")

    val enabled: Boolean
        get() = "https://update.example/".isNotBlank()

    /**
     * Saves the flag asynchronously with apply, mirrors it in the state and then reschedules, so
     * the job follows the new value at once.
     */
    fun setAutomatic(value: Boolean) {
        preferences.edit().putBoolean("automatic", value).apply()
        mutable.value = mutable.value.copy(automatic = value)
        schedule()
    }

    /**
     * Scheduling under the same JOB_ID replaces any existing job, and cancel removes it; the job
     * repeats every INTERVAL, only on unmetered networks with enough storage, and survives
     * reboots.
     */
    fun schedule() {
        val scheduler = context.getSystemService(JobScheduler::class.java)!!
        if (enabled && mutable.value.automatic) {
            scheduler.schedule(
                JobInfo.Builder(
                    JOB_ID, ComponentName(context, UpdateJobService::class.java)
                )
                    .setPeriodic(INTERVAL).setRequiredNetworkType(JobInfo.NETWORK_TYPE_UNMETERED)
                    .setRequiresStorageNotLow(true).setPersisted(true).build()
            )
        } else {
            scheduler.cancel(JOB_ID)
        }
    }

    /**
     * force skips both the six-hour throttle and the shortcut for an already verified release;
     * manualDownload allows a download on any network even when automatic mode is off; failures
     * are recorded in the state and then rethrown.
     */
    suspend fun check(force: Boolean = false, manualDownload: Boolean = false) {
        withContext(Dispatchers.IO) {
            mutex.withLock {
                val now = System.currentTimeMillis()
                // Reuse the last result for six hours unless forced.
                if (!force && now - checkedAt < INTERVAL) return@withContext
                // Returns without touching the state when updates are disabled or a check is
                // already marked as running.
                if (!enabled || mutable.value.busy) return@withContext
                // A ready flag without any release counts as an inconsistent state and is rejected
                // before any network access.
                if (mutable.value.release == null && mutable.value.ready) {
                    throw IllegalStateException("Update bereits bereitgestellt.")
                }
                // Whether the known release was ready before this check resets the flag.
                val wasReady = mutable.value.ready
                mutable.value = mutable.value.copy(
                    busy = true, status = "", ready = false, progress = null
                )
                try {
                    // The connection is closed in the finally block below, even when reading or
                    // decoding throws.
                    val connection = connection("v1/app-updates/latest")
                    val release = try {
                        if (connection.responseCode != HttpURLConnection.HTTP_OK) {
                            throw IllegalStateException(
                                if ((1..99).any { connection.getHeaderField("Retry-After") != null }) {
                                    "Update-Server überlastet. Bitte später erneut versuchen."
                                } else "Update-Prüfung fehlgeschlagen."
                            )
                        }
                        // contentLengthLong is -1 when the server sends no length, so responses
                        // with an unknown length are rejected along with empty ones and those over
                        // 1 MiB.
                        val declared = connection.contentLengthLong
                        if (declared !in 1..1_048_576L) {
                            throw IllegalStateException("Update-Antwort ungültig.")
                        }
                        // The 15-second limit is only checked between reads, so a single stalled
                        // read is bounded by the 20-second read timeout instead.
                        connection.inputStream.use { input ->
                            val output = ByteArrayOutputStream()
                            val buffer = ByteArray(8192)
                            val started = System.nanoTime()
                            while (true) {
                                currentCoroutineContext().ensureActive()
                                if ((System.nanoTime() - started) / 1_000_000 >= 15_000) {
                                    throw IllegalStateException("Update-Antwort zu langsam.")
                                }
                                val count = input.read(buffer)
                                if (count == -1) break
                                // Counts the bytes actually received, so a server sending more
                                // than it declared is still capped at 1 MiB.
                                if (output.size() + count > 1_048_576) {
                                    throw IllegalStateException("Update-Antwort zu groß.")
                                }
                                output.write(buffer, 0, count)
                            }
                            // Decoding is bound to this package name and channel; any decoding
                            // error goes to the catch block below.
                            AppRelease.decode(JSONObject(output.toByteArray().decodeToString()))
                                .also { it.validate(context.packageName, channel) }
                        }
                    } finally {
                        connection.disconnect()
                    }
                    val installed = installedInfo()
                    // Downloading is allowed when the user asked for it, or when automatic mode is
                    // on and the active network is unmetered.
                    val automatic = manualDownload || (mutable.value.automatic && unmetered())
                    // Example: installed version code 41, release 42, automatic true: a download
                    // is needed, and target becomes the file named after 42 and the release hash.
                    val newer = release.versionCode > version(installed)
                    val needsDownload = newer && automatic
                    val target = if (needsDownload) apk(release) else null
                    // Shortcut: if this exact encoded release was already verified and its APK
                    // still exists when one is needed, the check time is refreshed and a newer
                    // release is offered again, ready while its APK is cached.
                    if (
                        !force && preferences.getString("verifiedRelease", null) ==
                        release.encode().toString() && (target == null || target.isFile)
                    ) {
                        checkedAt = now
                        mutable.value = mutable.value.copy(
                            release = release.takeIf { newer }, ready = newer && apk(release).isFile
                        )
                        return@withContext
                    }
                    // A lower version code than the installed one is refused as a rollback.
                    if (release.versionCode < version(installed)) {
                        throw IllegalStateException("Rollback verweigert.")
                    }
                    else if (
                        release.versionCode == version(installed) &&
                        release.versionName == installed.versionName
                    ) {
                        // The installed app already is this release, so the cached APK, the
                        // verified record and the offered release are all dropped.
                        target?.delete()
                        preferences.edit().remove("verifiedRelease").apply()
                        checkedAt = now
                        mutable.value = mutable.value.copy(release = null, status = "")
                    } else {
                        // The release that an earlier check put into the state, which may be null.
                        val update = mutable.value.release
                        // The same version code with a different hash means the metadata conflicts
                        // with what was seen before, so the check is rejected.
                        if (
                            update?.versionCode == release.versionCode &&
                            update.sha256 != release.sha256
                        ) {
                            throw IllegalStateException("Update-Metadaten widersprechen sich.")
                        }
                        if (update == release && wasReady && apk(release).isFile) {
                            preferences.edit().putString(
                                "verifiedRelease", release.encode().toString()
                            ).apply()
                            checkedAt = now
                            mutable.value = mutable.value.copy(ready = true)
                            return@withContext
                        }
                        // Drop any previously cached APK before taking over the new release.
                        clearCached()
                        // The new release is offered with ready false; without a download the
                        // method returns before checkedAt is set, so the next unforced check
                        // queries the server again.
                        mutable.value = mutable.value.copy(
                            release = release, status = "", ready = false, progress = null
                        )
                        if (!needsDownload) return@withContext
                        // target is non-null here because needsDownload was true when it was
                        // built.
                        download(release, target!!)
                    }
                    // Reached only after clearing an already installed release or after a
                    // completed download.
                    checkedAt = now
                } catch (error: Exception) {
                    // Only a known newer release marks the update as failed.
                    val hasTrustedNewer = mutable.value.release?.let {
                        it.versionCode > version(installedInfo())
                    } == true
                    // Unforced checks always update the message; forced checks do so only when a
                    // newer release is known, and failed mirrors that flag.
                    if (!force || hasTrustedNewer) {
                        mutable.value = mutable.value.copy(
                            status = when ((error as? IllegalStateException)?.message) {
                                "Nicht genug Speicher." -> "Nicht genug Speicher für das Update."
                                "Update konnte nicht gespeichert werden." ->
                                    "Update konnte nicht gespeichert werden."
                                "Updateinformationen konnten nicht gespeichert werden." ->
                                    "Updateinformationen konnten nicht gespeichert werden."
                                else -> hasTrustedNewer.let {
                                    if (it) "Update nicht verfügbar." else ""
                                }
                            },
                            error = hasTrustedNewer
                        )
                    }
                    // Rethrown so the caller still sees the failure after the state has been
                    // updated.
                    throw error
                } finally {
                    // Runs for every exit, including the early returns, so checking never stays
                    // true.
                    val finished = mutable.value
                    mutable.value = finished.copy(busy = false)
                }
            }
        }
    }

    private suspend fun download(release: AppRelease, target: File) {
        // Keep 32 MiB of headroom beyond the APK size.
        val required = release.sizeBytes + 32L * 1024 * 1024
        // Example: a 20 MiB APK needs more than 52 MiB of usable space in the updates directory.
        if (directory.usableSpace <= required) {
            throw IllegalStateException("Nicht genug Speicher.")
        }
        // Removes older APKs and any leftover partial download, keeping only the file this release
        // will use.
        directory.listFiles()?.filter { it != target }?.forEach { it.delete() }
        val temporary = File(directory, "download.part")
        // The APK is requested by its SHA-256 hash, which must match the metadata.
        val connection = connection("v1/app-updates/apk/${release.sha256}")
        try {
            if (connection.responseCode != HttpURLConnection.HTTP_OK) {
                throw IllegalStateException("Download fehlgeschlagen.")
            }
            val length = connection.contentLengthLong
            // An unknown length (-1) is accepted here, because verify enforces the exact size
            // later.
            if (length != -1L && length != release.sizeBytes) {
                throw IllegalStateException("Falsche Dateigröße.")
            }
            mutable.value = mutable.value.copy(
                status = "Update wird sicher geladen …", progress = 0
            )
            connection.inputStream.use { input ->
                temporary.outputStream().use { output ->
                    val buffer = ByteArray(64 * 1024)
                    // A download that takes fifteen minutes or longer is aborted.
                    val started = System.nanoTime()
                    var transferred = 0L
                    while (true) {
                        currentCoroutineContext().ensureActive()
                        if ((System.nanoTime() - started) / 1_000_000 >= 15 * 60_000L) {
                            throw IllegalStateException("Download zu langsam.")
                        }
                        val count = input.read(buffer)
                        if (count == -1) break
                        transferred += count
                        // Stops as soon as more bytes arrive than the release declared, before
                        // they are written.
                        if (transferred > release.sizeBytes) {
                            throw IllegalStateException("Download überschreitet erwartete Größe.")
                        }
                        output.write(buffer, 0, count)
                        // Example: 5 MiB received of a 20 MiB APK gives progress 25.
                        mutable.value = mutable.value.copy(
                            progress = (transferred * 100 / release.sizeBytes).toInt()
                        )
                    }
                    // Flush the bytes to disk before the file is published.
                    output.fd.sync()
                }
            }
            // The partial file must pass every size, hash, package, version and signer check
            // before it gets its final name.
            verify(temporary, release)
            // A cancellation after verification stops before anything is published.
            coroutineContext.ensureActive()
            // Renamed within the same directory, so the final name only ever appears on a
            // complete, verified file.
            if (!temporary.renameTo(target)) {
                throw IllegalStateException("Update konnte nicht gespeichert werden.")
            }
            // Uses commit instead of apply so that a failed write can be detected and reported.
            if (!preferences.edit().putString(
                    "verifiedRelease", release.encode().toString()
                ).commit()) {
                throw IllegalStateException("Updateinformationen konnten nicht gespeichert werden.")
            }
            // ready is set only after both the file and the verified record are stored.
            mutable.value = mutable.value.copy(
                status = "Version ${release.versionName} ist bereit.",
                ready = true
            )
        } finally {
            // The partial file is deleted on every exit; after a successful rename it no longer
            // exists.
            connection.disconnect()
            temporary.delete()
        }
    }

    private fun connection(path: String): HttpURLConnection {
        // Connect directly, without a proxy, and never follow redirects.
        if (base.host != "update.example") {
            throw IllegalStateException("Unbekannter Updatehost.")
        }
        // Plain HTTP is accepted only in debug builds; everything else needs HTTPS.
        if (base.scheme != "https" && !(BuildConfig.DEBUG && base.scheme == "http")) {
            throw IllegalStateException("HTTPS erforderlich.")
        }
        // The base must be a bare scheme, host and path, with no credentials, query or fragment.
        if (base.userInfo != null || base.query != null || base.fragment != null) {
            throw IllegalStateException("Ungültiger Updatehost.")
        }
        // The relative path resolves against the base, e.g. v1/app-updates/latest becomes
        // /v1/app-updates/latest on the same host.
        return (base.resolve(path).toURL().openConnection(Proxy.NO_PROXY) as HttpURLConnection).apply {
            instanceFollowRedirects = false
            connectTimeout = 15_000
            readTimeout = 20_000
            useCaches = false
            // Asking for identity encoding keeps Content-Length equal to the raw byte count that
            // the size checks compare against.
            setRequestProperty("Accept-Encoding", "identity")
        }
    }

    /**
     * Having no active network counts as not unmetered, so no automatic download starts.
     */
    private fun unmetered() =
        context.getSystemService(ConnectivityManager::class.java)
            ?.let { it.activeNetwork != null && !it.isActiveNetworkMetered } == true
    /**
     * The name contains both the version code and the hash, so a different release never reuses a
     * stale file.
     */
    private fun apk(release: AppRelease) =
        File(directory, "${release.versionCode}-${release.sha256}.apk")
    private fun clearCached() {
        directory.listFiles()?.forEach { it.delete() }
        preferences.edit().remove("verifiedRelease").apply()
    }
    /**
     * Asks for signer data along with the package, because signers compares certificates.
     */
    private fun installedInfo(): PackageInfo =
        context.packageManager.getPackageInfo(context.packageName, signatureFlags())
    private fun signatureFlags() =
        if (Build.VERSION.SDK_INT >= 28) PackageManager.GET_SIGNING_CERTIFICATES
        else @Suppress("DEPRECATION") PackageManager.GET_SIGNATURES
    private fun version(info: PackageInfo): Long =
        if (Build.VERSION.SDK_INT >= 28) info.longVersionCode
        else @Suppress("DEPRECATION") info.versionCode.toLong()
    // SHA-256 digests of the APK signer certificates.
    private fun signers(info: PackageInfo): Set<String> =
        (if (Build.VERSION.SDK_INT >= 28) info.signingInfo?.apkContentsSigners
         else @Suppress("DEPRECATION") info.signatures)
            ?.map { digest(it.toByteArray()) }?.toSet().orEmpty()

    /**
     * Used after a download and again before installing. The cheap checks on metadata, minSdk and
     * file length run first, then the full hash, then parsing of the archive.
     */
    internal fun verify(file: File, release: AppRelease) {
        val expected = context.packageName
        release.validate(expected, channel)
        if (release.minSdk > Build.VERSION.SDK_INT || file.length() != release.sizeBytes) {
            throw IllegalStateException("Unpassendes Update.")
        }
        val digest = MessageDigest.getInstance("SHA-256")
        file.inputStream().use { input ->
            val buffer = ByteArray(64 * 1024)
            while (true) {
                val count = input.read(buffer)
                if (count == -1) break
                digest.update(buffer, 0, count)
            }
        }
        // hex produces lowercase digits, so release.sha256 must be lowercase to match.
        if (hex(digest.digest()) != release.sha256) {
            throw IllegalStateException("Prüfsumme stimmt nicht.")
        }
        // getPackageArchiveInfo returns null for a file it cannot parse as an APK.
        val parsed = context.packageManager.getPackageArchiveInfo(file.path, signatureFlags())
            ?: throw IllegalStateException("Keine gültige APK.")
        val installed = installedInfo()
        if (
            parsed.packageName != expected ||
            // The APK must match the release and be newer than the installed app.
            version(parsed) != release.versionCode.toLong() ||
            version(parsed) <= version(installed)
        ) {
            throw IllegalStateException("Paket oder Version stimmt nicht.")
        }
        // The minSdk declared in the APK must equal the release metadata exactly, not merely be
        // compatible with it.
        if (parsed.applicationInfo?.minSdkVersion != release.minSdk) {
            throw IllegalStateException("Android-Anforderung stimmt nicht.")
        }
        // The installed app must report signers, and the APK's signer set must be identical, so
        // different or extra certificates are refused.
        val installedSigners = signers(installed)
        if (
            installedSigners.isEmpty() ||
            signers(parsed) != installedSigners
        ) throw IllegalStateException("Herausgeber-Signatur stimmt nicht.")
    }

    /**
     * Checks the cached APK again under the mutex. getUriForFile throws if no provider with the
     * package name plus .updates authority covers that file.
     */
    suspend fun installationUri(): Uri = withContext(Dispatchers.IO) {
        // Hold the mutex so the cached APK cannot change while it is verified.
        mutex.withLock {
            val release = mutable.value.release
                ?: throw IllegalStateException("Kein Update verfügbar.")
            val file = apk(release)
            verify(file, release)
            FileProvider.getUriForFile(
                context, "${context.packageName}.updates", file
            )
        }
    }

    companion object {
        /**
         * One fixed id shared by scheduling and cancelling, so at most one update job exists.
         */
        const val JOB_ID = 17051
        /**
         * 21,600,000 ms, i.e. six hours, used both as the job period and as the check throttle.
         */
        const val INTERVAL = 6L * 60 * 60 * 1000
        @Volatile private var instance: AppUpdates? = null

        /**
         * Double-checked locking on the volatile field; keeping only the application context
         * avoids holding on to an activity.
         */
        fun get(context: Context) = instance ?: synchronized(this) {
            instance ?: AppUpdates(context.applicationContext).also { instance = it }
        }

        /**
         * Masking with 0xff turns negative bytes into two lowercase hex digits, e.g. -1 becomes
         * ff.
         */
        private fun hex(bytes: ByteArray) =
            bytes.joinToString("") { "%02x".format(it.toInt() and 0xff) }

        /**
         * Hashes one signer certificate so that signer sets can be compared as hex strings.
         */
        private fun digest(bytes: ByteArray) = hex(MessageDigest.getInstance("SHA-256")
            .digest(bytes))
    }
}
