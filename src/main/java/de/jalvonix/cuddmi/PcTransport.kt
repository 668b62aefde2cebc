/*
 * Keeps one stored gateway connection record and opens model endpoints either directly on a local
 * address or through the remote gateway. config() reads the stored JSON and upgrades records older
 * than modeVersion 11 by pulling in a legacy session token and rewriting the record. Every other
 * operation starts from config(). openText and openImage map an allowed local /v1 path onto a
 * gateway path through remote(). login and pair run on the IO dispatcher, save a new record with a
 * 43-character Bearer token on success, and otherwise throw with a user-facing message; revoke
 * asks the gateway to drop a device token and then calls forget().
 */
package de.jalvonix.cuddmi

import android.content.Context
import java.net.HttpURLConnection
import java.net.Proxy
import java.net.URI
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/** Device pairing plus account login for Cuddmi's own HTTPS PC endpoint. */
class PcTransport(
    context: Context,
    private val legacySession: () -> String = {
        LegacyMigration(context).readLocal()?.optString("token").orEmpty()
    },
) {
    private val storage = Storage(context)

    /** Falls back to a valid legacy account session when no token is stored. */
    fun config(): PcConnection {
        // Blank or absent text parses as an empty object, so every opt read falls back to its
        // default (0, false or "").
        val stored = JSONObject(storage.privateText(KEY).ifBlank { "{}" })
        // Records written by save carry modeVersion 11 and keep their own enabled flag. Older or
        // missing records are enabled whenever SERVER is non-blank, which holds for the constant
        // below.
        val enabled = if (stored.optInt("modeVersion") >= 11) stored.optBoolean("enabled") else SERVER.isNotBlank()
        val explicitToken = stored.optString("token")
        // legacyToken is read only when no explicit token is stored, so its lazy lookup runs only
        // in that case.
        val migratedToken = explicitToken.ifBlank { legacyToken }
        val explicitDevice = stored.optString("deviceId")
        // An explicit token keeps its stored deviceId, and a migrated legacy token gets
        // "legacy-account". With no token at all, the stored deviceId is used, which may be empty.
        val device = when {
            explicitToken.isNotBlank() -> explicitDevice
            migratedToken.isNotBlank() -> "legacy-account"
            else -> explicitDevice
        }
        return PcConnection(enabled, migratedToken, device).also {
            // Once save writes modeVersion 11, later calls skip this rewrite. It runs even when no
            // legacy token was found.
            if (stored.optInt("modeVersion") < 11) save(it)
        }
    }

    // Lazy, so legacySession runs at most once per instance. An exception, or any result that is
    // not exactly 43 characters of letters, digits, '_' or '-', becomes "".
    private val legacyToken: String by lazy {
        runCatching { legacySession() }.getOrDefault("")
            .takeIf { it.matches(Regex("[A-Za-z0-9_-]{43}")) }
            .orEmpty()
    }

    // Always writes a complete record and replaces whatever was stored under KEY.
    private fun save(config: PcConnection) = storage.savePrivateText(KEY, JSONObject()
        .put("modeVersion", 11)
        .put("enabled", config.enabled)
        .put("token", config.token)
        .put("deviceId", config.deviceId)
        .toString())

    // Goes through config(), so a pending migration is applied before the flag changes; token and
    // device are kept.
    fun enable(enabled: Boolean) = save(config().copy(enabled = enabled))

    // Builds the record from the enabled flag alone, so token and device take PcConnection's
    // defaults.
    fun forget() = save(PcConnection(SERVER.isNotBlank()))

    fun openText(local: String): HttpURLConnection = openModel(local, "text")

    fun openImage(local: String): HttpURLConnection = openModel(local, "image")

    private fun openModel(local: String, kind: String): HttpURLConnection {
        // Validation comes before the enabled check, so a bad local address is rejected even when
        // the gateway is off.
        require(LocalNetwork.validate(local) == null) { "Ungültige lokale Modelladresse." }
        val config = config()
        if (!config.enabled) return LocalNetwork.open(local)
        check(config.paired) { LOGIN_REQUIRED }
        val path = URI(local).path
        val allowed = if (kind == "text") {
            listOf("/v1/chat/completions", "/v1/models")
        } else {
            listOf("/v1/images/generations", "/v1/models")
        }
        // Only the path is checked. The host, port and query of local are dropped on the remote
        // route.
        require(path in allowed) { "Der PC-Zugang unterstützt nur die vorgesehenen Modellfunktionen." }
        return remote("$kind/${path.removePrefix("/v1/")}", config.token)
    }

    /** Exchanges existing Cuddmi account credentials for a Bearer token. */
    suspend fun login(handle: String, password: String) = withContext(Dispatchers.IO) {
        // Length is checked on the untrimmed handle, but the trimmed handle is sent.
        require(handle.isNotBlank() && handle.length <= 100 && password.length in 1..1000) {
            "Gib deinen Kontonamen und dein Passwort ein."
        }
        // Login uses its own auth host rather than remote(), and its read timeout is 15 s instead
        // of 270 s.
        val connection = URI("https://auth.pc-gateway.example/v1/auth/login").toURL()
            .openConnection(Proxy.NO_PROXY) as HttpURLConnection
        try {
            // With redirects off, a 3xx reply stays non-200 and gets the generic message.
            connection.instanceFollowRedirects = false
            connection.connectTimeout = 15_000
            connection.readTimeout = 15_000
            connection.requestMethod = "POST"
            connection.doOutput = true
            connection.setRequestProperty("Content-Type", "application/json")
            connection.outputStream.use { it.write(JSONObject().put("handle", handle.trim()).put("password", password).toString().toByteArray()) }
            if (connection.responseCode != 200) {
                val message = when (connection.responseCode) {
                    401, 403 -> "Kontoname oder Passwort ist nicht richtig."
                    429 -> "Zu viele Anmeldeversuche. Bitte später erneut versuchen."
                    else -> "Die Anmeldung am eigenen Server ist gerade nicht erreichbar."
                }
                error(message)
            }
            // The body is read with a limit of 8192 bytes and decoded with the platform default
            // charset.
            val body = JSONObject(String(connection.inputStream.use { stream -> BackupCrypto.readBounded(stream, 8192) }))
            val token = body.getString("token")
            if (!token.matches(Regex("[A-Za-z0-9_-]{43}"))) error("Der eigene Server hat keine gültige Anmeldung geliefert.")
            // The record is saved only after the token passes the format check, with deviceId
            // "account".
            save(PcConnection(true, token, "account"))
        } finally {
            connection.disconnect()
        }
    }

    /** Returns the model reported by the PC after pairing. */
    suspend fun pair(code: String, name: String): String = withContext(Dispatchers.IO) {
        // Example: " abcd-efgh ijkl mnop " becomes "ABCDEFGHIJKLMNOP": 16 characters from A–Z and
        // 2–7.
        val normalized = code.trim().uppercase().replace("-", "").replace(" ", "")
        require(normalized.matches(Regex("[A-Z2-7]{16}"))) { "Gib den 16-stelligen Kopplungscode vom PC ein." }
        // No token is passed, so the request carries no Authorization header.
        val connection = remote("pair")
        try {
            connection.requestMethod = "POST"
            connection.doOutput = true
            connection.setRequestProperty("Content-Type", "application/json")
            connection.outputStream.use { it.write(JSONObject().put("code", normalized).put("name", name.take(60)).toString().toByteArray()) }
            if (connection.responseCode != 200) {
                val message = when (connection.responseCode) {
                    401 -> "Der Kopplungscode ist ungültig oder abgelaufen."
                    429 -> "Zu viele Versuche. Warte eine Minute."
                    else -> "Der PC-Zugang ist nicht erreichbar. Starte ihn auf deinem PC."
                }
                // Throws IllegalArgumentException, whereas login throws IllegalStateException via
                // error().
                require(false) { message }
            }
            val body = JSONObject(String(connection.inputStream.use { stream -> BackupCrypto.readBounded(stream, 8192) }))
            val token = body.getString("token")
            // A malformed token throws before save, so the stored record stays unchanged.
            require(token.matches(Regex("[A-Za-z0-9_-]{43}")))
            save(PcConnection(true, token, body.getString("deviceId")))
            body.getString("model")
        } finally {
            connection.disconnect()
        }
    }

    suspend fun revoke() = withContext(Dispatchers.IO) {
        val config = config()
        // When no token is stored, this returns without any network call.
        if (config.token.isBlank()) return@withContext
        check(!config.account) { "Eine Kontoanmeldung ist keine Gerätekopplung." }
        val connection = remote("device/revoke", config.token)
        try {
            connection.requestMethod = "POST"
            connection.doOutput = true
            // Closing the zero-length body completes the request before responseCode is read.
            connection.setFixedLengthStreamingMode(0)
            connection.outputStream.close()
            // The local record is cleared only after a 200; any other status keeps the pairing.
            if (connection.responseCode == 200) forget()
            else require(false) {
                "Der PC ist nicht erreichbar. Die Kopplung bleibt erhalten; du kannst den Zugang auf dem PC widerrufen."
            }
        } finally {
            connection.disconnect()
        }
    }

    companion object {
        private const val KEY = "pc-connection"
        private const val SERVER = "https://update.pc-gateway.example/"
        const val BASE = "https://update.pc-gateway.example/cuddmi-pc/v1/"
        const val LOGIN_REQUIRED =
            "Es ist keine gültige Erzählraum-Anmeldung gespeichert. Melde dich unter PC-Verbindung für unterwegs mit deinem bestehenden Konto am eigenen Server an. Eine Gerätefreigabe oder interne IP ist nicht erforderlich."
        /**
         * The allowlist remote() enforces; openModel's outputs such as "image/images/generations"
         * must appear here.
         */
        private val PATHS = setOf("pair", "device/revoke", "text/models", "text/chat/completions", "image/models", "image/images/generations")

        fun statusMessage(status: Int): String = when (status) {
            401, 403 -> "Deine Anmeldung ist abgelaufen oder wurde abgelehnt. Öffne PC-Verbindung für unterwegs und melde dich erneut an deinem eigenen Erzählraum-Konto an."
            429 -> "Der PC verarbeitet bereits einen Auftrag. Versuche es danach erneut."
            502, 503, 504 -> "Der Server ist erreichbar, aber der PC-Zugang, die Kontoprüfung oder ein lokaler Modelldienst ist nicht bereit. Prüfe den eingeschalteten PC und Start-Cuddmi-Unterwegs.ps1."
            else -> "Der PC-Zugang meldet HTTP $status. Bitte erneut versuchen."
        }

        fun remote(path: String, token: String = ""): HttpURLConnection {
            // The token is either empty, meaning no auth header, or the 43-character form;
            // anything else, like an unlisted path, throws.
            require(path in PATHS && (token.isEmpty() || token.matches(Regex("[A-Za-z0-9_-]{43}"))))
            return (URI(BASE + path).toURL().openConnection(Proxy.NO_PROXY) as HttpURLConnection).apply {
                instanceFollowRedirects = false
                connectTimeout = 15_000
                // Allows up to 4.5 minutes for a response.
                readTimeout = 270_000
                if (token.isNotEmpty()) setRequestProperty("Authorization", "Bearer $token")
            }
        }
    }
}
