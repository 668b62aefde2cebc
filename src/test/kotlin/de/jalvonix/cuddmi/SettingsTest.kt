package de.jalvonix.cuddmi

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.performSemanticsAction
import androidx.test.core.app.ActivityScenario
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class SettingsTest : AppTest() {
    private val token = "T".repeat(43)

    private fun switch() = rule.onNode(isToggleable()).performSemanticsAction(SemanticsActions.OnClick)

    @Test
    fun anAddressOutsideThisDeviceIsRefusedAndALocalOneSaved() {
        start()
        settings("Lokale KI und Antworten")
        switch()
        type("Lokale Adresse für USB/ADB", "http://192.168.0.5:11435/v1")
        click("Einstellungen speichern")
        waitForText("Nur lokale KI-Adressen mit 127.0.0.1 oder localhost sind erlaubt.", substring = true)
        click("Ok")
        assertTrue(model.data.profile.demo)
        type("Lokale Adresse für USB/ADB", "http://localhost:11435/v1")
        click("Einstellungen speichern")
        waitFor { stored().profile.let { !it.demo && it.endpoint == "http://localhost:11435/v1" && it.model == AiClient.LOCAL_MODEL } }
    }

    @Test
    fun theCheckFindsTheTextModelAndTheImageService() {
        StandInsProcess.start()
        start(AppData(profile = local))
        settings("Lokale KI und Antworten")
        click("Verbindungen prüfen")
        waitForText("✓ Bilddienst")
        assertTrue(onPage("✓ Textdienst") && onPage("✓ Modell qwen3.5:9b"))
    }

    @Test
    fun aBadLoginIsRefusedAndAGoodOneIsKeptAndReachesThePcThroughTheServer() {
        StandInsProcess.start("--account", "anna:geheim")
        start(AppData(profile = local))
        settings("PC-Verbindung für unterwegs")
        switch()
        type("Kontoname", "anna")
        type("Passwort", "falsch")
        click("Mit bestehendem Konto anmelden")
        waitForText("Kontoname oder Passwort ist nicht richtig.")
        click("Ok")
        assertFalse(PcTransport(context).config().paired)

        type("Passwort", "geheim")
        click("Mit bestehendem Konto anmelden")
        waitForText("✓ Bilddienst")
        assertTrue(onPage("PC über den eigenen Server erreichbar") && onPage("✓ Modell qwen3.5:9b"))
        close()
        start(null, pcConnection = true, restart = true)
        settings("PC-Verbindung für unterwegs")
        assertTrue(onPage("KONTOANMELDUNG ÜBERNOMMEN"))
        assertTrue(PcTransport(context).config().let { it.paired && it.account })
    }

    private val export = """{"characters": [{"id": "k1", "name": "Nora", "intro": "Aus der Beta", "greeting": "Hallo"}],
        "stories": [{"id": "s1", "characterId": "k1", "title": "Am Hafen", "messages": [
          {"id": "1", "role": "user", "text": "Treffen wir uns am Hafen?", "time": 1},
          {"id": "2", "role": "assistant", "text": "Gern, um acht.", "time": 2},
          {"id": "3", "role": "user", "text": "Ich bringe Kaffee mit.", "time": 3, "sent": false}]}]}"""

    @Test
    fun anExportFileAddsItsStoriesOnceWithOpenMessagesAsDraftsAndABrokenFileChangesNothing() {
        start()
        settings("Erzählraum-Beta übernehmen")
        val file = File(context.cacheDir, "export.json").apply { writeText(export) }
        repeat(2) {
            click("Alternativ Export-Datei wählen")
            pickDocument(file)
            waitFor { !model.maintenance }
        }
        val data = stored()
        val chat = data.chats.single()
        assertEquals(listOf("Treffen wir uns am Hafen?", "Gern, um acht."), chat.messages.map { it.text })
        assertEquals("Ich bringe Kaffee mit.", chat.draft)
        assertEquals("Nora", model.character(chat.characterId)?.name)
        assertTrue(data.legacyImported && !data.legacyServerImported)

        file.writeText("{kaputt")
        click("Alternativ Export-Datei wählen")
        pickDocument(file)
        waitForText("Die Geschichten konnten nicht übernommen werden.")
        assertEquals(data, model.data)
    }

    @Test
    fun theServerExportOfTheBetaLoginIsTakenOver() {
        File(context.cacheDir, "server-export.json").writeText(export)
        StandInsProcess.start("--legacy-token", token, "--export", File(context.cacheDir, "server-export.json").path)
        start()
        File(context.filesDir, "erzaehlraum-beta.json").writeText("""{"token": "$token"}""")
        settings("Erzählraum-Beta übernehmen")
        click("Vollständigen Serverbestand übernehmen")
        waitFor { model.data.legacyServerImported }
        assertEquals(listOf("Am Hafen"), stored().chats.map { it.title })
        assertTrue(onPage("SERVERIMPORT ABGESCHLOSSEN"))
    }
}
