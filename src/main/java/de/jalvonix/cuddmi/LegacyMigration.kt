/*
 * Takes over stories from the older Erzählraum beta. readLocal reads the beta's local record on this
 * device (its login token and cached stories), serverExport fetches the full export for that login
 * from the user's own server, and importExport merges an export into AppData.
 *
 * Export format (JSON): {"characters": [{"id", "name", "intro", "details", "greeting", "gender",
 * "tags"}], "stories": [{"id", "characterId", "title", "updated", "messages": [{"id", "role"
 * ("user" or "assistant"), "text", "time", "sent"}]}]}. Taken-over records get ids prefixed with
 * "legacy-", so they never clash with the app's own ids and an export adds its stories only once.
 * Messages with "sent": false were never answered; they become the chat's editable draft.
 */
package de.jalvonix.cuddmi

import android.content.Context
import java.io.File
import java.net.HttpURLConnection
import java.net.Proxy
import java.net.URI
import org.json.JSONObject

class LegacyMigration(private val context: Context) {
    fun readLocal(): JSONObject? =
        File(context.filesDir, "erzaehlraum-beta.json").takeIf { it.isFile }?.let { JSONObject(it.readText()) }

    fun serverExport(local: JSONObject): String {
        val token = local.optString("token")
        require(token.matches(Regex("[A-Za-z0-9_-]{43}"))) { "Die gespeicherte Beta-Anmeldung ist ungültig. Verwende einen Kontoexport als Datei." }
        val connection = URI(EXPORT).toURL().openConnection(Proxy.NO_PROXY) as HttpURLConnection
        try {
            connection.instanceFollowRedirects = false
            connection.connectTimeout = 15_000
            connection.readTimeout = 120_000
            connection.setRequestProperty("Authorization", "Bearer $token")
            when (connection.responseCode) {
                200 -> return String(connection.inputStream.use { BackupCrypto.readBounded(it, 64 shl 20) }, Charsets.UTF_8)
                401, 403 -> error("Die Beta-Anmeldung wurde vom eigenen Server abgelehnt. Verwende einen Kontoexport als Datei.")
                else -> error("Der eigene Server liefert gerade keinen Export (HTTP ${connection.responseCode}).")
            }
        } finally {
            connection.disconnect()
        }
    }

    companion object {
        const val EXPORT = "https://auth.pc-gateway.example/v1/account/export"

        fun importExport(snapshot: AppData, json: String): AppData {
            val root = JSONObject(json)
            val characters = list(root, "characters") { c ->
                Character(
                    id = "legacy-" + c.getString("id"),
                    name = c.getString("name").trim().take(50).ifBlank { error("Ein Charakter im Export hat keinen Namen.") },
                    intro = c.optString("intro"),
                    details = c.optString("details"),
                    greeting = c.optString("greeting"),
                    gender = c.optString("gender", "Male"),
                    tags = strings(c, "tags"),
                    custom = true,
                    author = "Erzählraum-Beta",
                )
            }
            val known = (snapshot.characters + characters).map { it.id }.toSet()
            val chats = list(root, "stories") { s ->
                val id = "legacy-" + s.getString("id")
                val characterId = "legacy-" + s.getString("characterId")
                require(characterId in known) { "Eine Geschichte im Export verweist auf einen unbekannten Charakter." }
                val messages = list(s, "messages") { m ->
                    val role = m.getString("role").also { require(it == "user" || it == "assistant") { "Unbekannte Rolle im Export." } }
                    Message("$id-${m.getString("id")}", role, m.getString("text"), m.optLong("time", 0L)) to m.optBoolean("sent", true)
                }
                val open = messages.filter { !it.second }.map { it.first.text }
                Chat(
                    id = id,
                    characterId = characterId,
                    title = s.optString("title"),
                    messages = messages.filter { it.second }.map { it.first },
                    updated = s.optLong("updated", System.currentTimeMillis()),
                    draft = open.joinToString("\n\n").take(10_000),
                )
            }
            val newCharacters = characters.filter { c -> snapshot.characters.none { it.id == c.id } }
            val newChats = chats.filter { c -> snapshot.chats.none { it.id == c.id } }
            val note = "Übernommen: ${newChats.size} Geschichten, ${newCharacters.size} Charaktere, ${newChats.count { it.draft.isNotBlank() }} Entwürfe aus offenen Nachrichten."
            return snapshot.copy(
                characters = snapshot.characters + newCharacters,
                chats = newChats + snapshot.chats,
                legacyImported = true,
                legacyNotes = note,
            )
        }
    }
}
