/*
 * Runs reachability checks on the IO dispatcher and returns one ServiceCheck per result for
 * display. Two gates can end the run early with a single failing entry: an enabled but unpaired
 * connection, and an invalid endpoint. Otherwise the text service's model list is fetched and then
 * the image service's. Each probe catches its own failure, so the image check still runs when the
 * text check fails. Both probes go through fetch, which picks the image or text channel from the
 * URL.
 */
package de.jalvonix.cuddmi

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import org.json.JSONObject

/** Checks whether the text service, the selected model and the image service are reachable. */
object LocalDiagnostics {
    suspend fun check(profile: Profile, transport: PcTransport? = null): List<ServiceCheck> = withContext(Dispatchers.IO) {
        val results = mutableListOf<ServiceCheck>()
        val connection = transport?.config()
        // An enabled but unpaired connection returns only this entry, so no network request is
        // made.
        if (connection?.enabled == true && !connection.paired) {
            return@withContext listOf(ServiceCheck("Kontoanmeldung fehlt", false, "Es ist keine gültige Erzählraum-Anmeldung gespeichert. Melde dich unter PC-Verbindung für unterwegs mit deinem bestehenden Konto am eigenen Server an. Eine Gerätefreigabe oder interne IP ist nicht erforderlich."))
        }
        if (AiClient.validateEndpoint(profile.endpoint) != null) {
            return@withContext listOf(ServiceCheck("Text-KI", false, "Speichere zuerst eine gültige lokale Adresse."))
        }
        val base = profile.endpoint.trimEnd('/').removeSuffix("/chat/completions")
        try {
            val models = fetch(transport, "$base/models")
            val ids = JSONObject(models).getJSONArray("data").let { array -> (0 until array.length()).map { array.getJSONObject(it).getString("id") } }
            results += ServiceCheck("Textdienst", true, if (transport?.config()?.enabled == true) "PC über den eigenen Server erreichbar" else "Erreichbar über die lokale Geräteverbindung")
            // A :latest suffix is ignored, so a reported id llama3:latest matches a profile model
            // llama3.
            val modelInstalled = ids.any { it == profile.model || it.removeSuffix(":latest") == profile.model }
            results += ServiceCheck("Modell ${profile.model}", modelInstalled, if (modelInstalled) "Installiert und vom Dienst gemeldet" else "Modell fehlt. Wähle ein installiertes Modell oder lade es auf dem PC.")
        } catch (error: Exception) {
            val detail = when {
                // fetch raises IllegalStateException for a non-2xx status, so that status text is
                // shown; any other failure gets a hint chosen by connection mode.
                error is IllegalStateException -> error.message.orEmpty()
                connection?.enabled == true -> "Dein Server ist nicht erreichbar. Prüfe die Internetverbindung des Smartphones; eine interne IP ist nicht nötig."
                else -> "Der USB-Modus ist aktiv. Für WLAN oder Mobilfunk wähle PC-Verbindung für unterwegs; für USB starte Start-Cuddmi-KI.ps1 und verbinde das Gerät mit dem PC."
            }
            results += ServiceCheck("Textdienst", false, detail)
        }

        try {
            val data = JSONObject(fetch(transport, "http://127.0.0.1:11436/v1/models")).getJSONArray("data")
            // An empty model list throws IllegalArgumentException, which falls to the
            // mode-specific branches below rather than the status branch.
            require(data.length() > 0)
            results += ServiceCheck("Bilddienst", true, "Erreichbar und Bildmodell geladen.")
        } catch (error: Exception) {
            val detail = when {
                error is IllegalStateException -> error.message.orEmpty()
                connection?.enabled == true -> "Bilddienst über den Server nicht erreichbar. Prüfe die Internetverbindung, den PC-Zugang und Start-Cuddmi-BildKI.ps1 auf dem PC."
                else -> "Nicht bereit. Starte Start-Cuddmi-BildKI.ps1 auf dem PC und prüfe die USB-Verbindung."
            }
            results += ServiceCheck("Bilddienst", false, detail)
        }
        results
    }

    private fun fetch(transport: PcTransport?, url: String): String {
        // URLs containing :11436/ use the transport's image channel and all others its text
        // channel. When there is no transport, or the channel call yields null, LocalNetwork opens
        // the URL directly.
        val connection = if (url.contains(":11436/")) transport?.openImage(url) ?: LocalNetwork.open(url) else transport?.openText(url) ?: LocalNetwork.open(url)
        try {
            connection.connectTimeout = 10_000; connection.readTimeout = 15_000
            check(connection.responseCode in 200..299) { PcTransport.statusMessage(connection.responseCode) }
            // Reads the body through BackupCrypto.readBounded with a limit argument of 1,048,576
            // and decodes it as UTF-8; the finally block disconnects on every path.
            return connection.inputStream.use { String(BackupCrypto.readBounded(it, 1_048_576), Charsets.UTF_8) }
        } finally { connection.disconnect() }
    }
}
