/*
 * Drives the app through the Compose rule of AppTest; start(null) opens a fresh install and start
 * with AppData a prepared one. The tests cover onboarding up to the catalog filtered by interest,
 * a PNG of the first screen, tab switching with back, the error dialog, and the fatal page for an
 * unreadable data file. The last test opens each page of the route table and returns with back.
 */
package de.jalvonix.cuddmi

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.annotation.GraphicsMode

class AppStartTest : AppTest() {
    /**
     * Matches only a node that has this text and a click action.
     */
    private fun enterButton() = rule.onNode(hasText("Cuddmi betreten") and hasClickAction())

    @Test
    fun aFreshInstallAsksForNameAndInterestAndThenOpensTheCatalog() {
        start(null)
        assertTrue(shown("Willkommen bei Cuddmi"))
        // Disabled while name and interest are missing.
        enterButton().assertIsNotEnabled()
        // A name of only spaces keeps the button disabled even after an interest is chosen.
        type("Dein Name", "   ")
        click("Weiblich")
        enterButton().assertIsNotEnabled()
        // Surrounding spaces are accepted; the name stored below is trimmed to Anna.
        type("Dein Name", "  Anna ")
        enterButton().assertIsEnabled()
        click("Cuddmi betreten")
        // Polls until the saved data holds the trimmed name and Weiblich stored as Female.
        waitFor { stored().profile.let { it.name == "Anna" && it.interestedIn == "Female" } }
        assertTrue(onPage("Entdecken") && onPage("Elena") && onPage("Mira"))
        // With the interest Female the catalog lists Elena and Mira but not Adrian.
        assertFalse(onPage("Adrian"))
    }

    /** Started with the -Dshot.file=… of the README, it saves a picture of the first screen. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun theFirstScreenIsDrawn() {
        start(null)
        // Without the property, the picture goes to target/first-screen.png.
        val file = File(System.getProperty("shot.file") ?: "target/first-screen.png")
        var bitmap: Bitmap? = null
        // Drawing happens on the UI thread; bitmap is a var so the lambda can hand the picture
        // out.
        rule.runOnUiThread {
            val view = activityView()
            // A bitmap the size of the activity view, drawn through a Canvas.
            bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888).also { view.draw(Canvas(it)) }
        }
        // absoluteFile gives a relative path a parent, so the folders can be made.
        file.absoluteFile.parentFile?.mkdirs()
        // compress returns false on failure, which fails the test.
        file.outputStream().use { assertTrue(bitmap!!.compress(Bitmap.CompressFormat.PNG, 100, it)) }
        println("first screen ${bitmap!!.width}x${bitmap!!.height} -> ${file.absolutePath}")
    }

    @Test
    fun theTabsSwitchPagesAndBackReturns() {
        start()
        clickDescription("Chat")
        assertTrue(shown("Noch keine Chats"))
        clickDescription("Profil")
        click("Profil bearbeiten")
        assertTrue(shown("Anzeigename"))
        pressBack()
        assertTrue(shown("Profil bearbeiten"))
        clickDescription("Charaktere")
        assertTrue(shown("Entdecken"))
    }

    @Test
    fun anErrorShowsItsDialogAndOkClearsIt() {
        start()
        settings("Lokale Events und Archiv")
        // Month 13 makes the start date invalid.
        type("Beginn · JJJJ-MM-TT", "2026-13-01")
        click("Neue lokale Runde vorbereiten")
        assertTrue(shown("Hinweis") && shown("Gib gültige Daten und einen Zeitraum von 1 bis 366 Tagen ein."))
        click("Ok")
        // Ok clears the model's error, and the dialog goes with it.
        assertNull(model.error)
        assertFalse(shown("Hinweis"))
    }

    @Test
    fun anUnreadableFileShowsTheFatalPageWithTheWayToTheBackup() {
        start(null)
        // The activity closes before the file is broken, so the restart reads the bad file.
        close()
        File(context.filesDir, "cuddmi/data.json").writeText("{kaputt")
        start(null, restart = true)
        assertTrue(shown("Deine Daten bleiben erhalten"))
        click("Sicherung wiederherstellen")
        assertTrue(onPage("Vollständige verschlüsselte Sicherung"))
        // The fatal page leaves the unreadable file as it was.
        assertEquals("{kaputt", File(context.filesDir, "cuddmi/data.json").readText())
    }

    /**
     * Opens a row, checks its page with the row named in the failure message, then goes back.
     */
    private fun opens(row: String, content: String, substring: Boolean = false) {
        click(row)
        assertTrue("$row -> $content", onPage(content, substring))
        pressBack()
    }

    @Test
    fun everyRouteOfTheRouteTableOpens() {
        val photo = newId()
        // The memory cites m1, the user message of the chat below.
        val memory = Memory(text = "Mag Tee", sourceIds = listOf("m1"))
        val chat = Chat(id = "c", characterId = "adrian", messages = listOf(Message(id = "m1", role = "user", text = "Hallo"), Message(role = "assistant", text = "Foto", imageId = photo)), memories = listOf(memory))
        start(AppData(profile = Profile(name = "Anna"), chats = listOf(chat), feedback = listOf(Feedback(chatId = "c", reasons = listOf("Öde")))))
        // Saves an 8x8 PNG under the photo id so the assistant message has a picture to show.
        Storage(context).savePhoto(photo, Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).let { bitmap ->
            java.io.ByteArrayOutputStream().also { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }.toByteArray()
        })

        opens("Adrian", "Chat fortsetzen")
        clickDescription("Suche")
        assertTrue(onPage("Name, Geschichte oder Tag"))
        pressBack()

        clickDescription("Chat")
        click("Adrian")
        assertTrue(onPage("Offline-Demo · vorgefertigte Antworten"))
        // Scrolls the photo into view before clicking it.
        reveal("Lokal erzeugtes Charakterfoto")
        clickDescription("Lokal erzeugtes Charakterfoto")
        assertTrue(onPage("Foto auf dem Gerät speichern"))
        pressBack()
        clickDescription("Chatmenü")
        click("Chat-Einstellungen")
        click("Chat-Gedächtnis")
        opens("Auswertung ansehen", "Was Adrian aus dieser Unterhaltung erinnert.")
        // opens already returned from the evaluation; this back leaves the chat memory.
        pressBack()
        // Shows the Öde feedback stored for chat c.
        opens("Gespeicherte Rückmeldungen", "Öde")
        opens("Lokale KI konfigurieren", "Lokale KI auf meinem PC")
        click("Personas verwalten")
        opens("Persona erstellen", "Standard-Persona")
        pressBack()
        // After removal from the chat list, the archive still shows Adrian.
        click("Aus Chatliste entfernen")
        opens("Archiv", "Adrian")

        clickDescription("Profil")
        opens("Profil bearbeiten", "Anzeigename")
        opens("Charakter erstellen", "Illustration durchsuchen")
        opens("Globales Gedächtnis", "Gilt für alle Charaktere")
        click("Nova aufladen")
        opens("⚗ Astra Pass", "ASTRA PASS")
        opens("Täglicher Check-in", "Kostenlose Nova für deine Geschichten")
        opens("Transaktionsverlauf", "LOKALE TESTBUCHUNGEN")
        // Leaves the Nova page for the profile.
        pressBack()

        clickDescription("Einstellungen")
        click("Charakterverwaltung")
        opens("Meine Charaktere", "Hier ist noch nichts")
        opens("Entwürfe", "Hier ist noch nichts")
        opens("Gefällt mir", "Hier ist noch nichts")
        opens("Browserverlauf", "Hier ist noch nichts")
        opens("Ausgeblendete Charaktere", "Hier ist noch nichts")
        // Leaves the character management list.
        pressBack()
        opens("Profilverwaltung", "Anzeigename")
        opens("Lokale KI und Antworten", "Lokale KI auf meinem PC")
        opens("PC-Verbindung für unterwegs", "Deine KI auch unterwegs")
        opens("Erzählraum-Beta übernehmen", "Deine bisherigen Geschichten")
        opens("Sicherung und Speicher", "Vollständige verschlüsselte Sicherung")
        opens("App-Updates", "Installiert: 0.11.0-beta.1")
        opens("Transaktionsverlauf", "LOKALE TESTBUCHUNGEN")
        opens("Gespeicherte Rückmeldungen", "Öde")
        opens("Verhexte Herzen und Momente", "An Halloween kommen Herzen sich näher")
        opens("Lokale Events und Archiv", "Abgeschlossene Runden")
        // substring lets these rows match inside longer text.
        opens("Datenschutz", "Chats, lokale Profilbilder", substring = true)
        opens("Über diesen Nachbau", "Cuddmi Lokal 0.11.0 ist", substring = true)
    }
}
