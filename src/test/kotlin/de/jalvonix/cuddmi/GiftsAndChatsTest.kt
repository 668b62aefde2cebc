/*
 * Checks gifts and chat management on the chat page, with the processes that StandInsProcess
 * starts answering the local profile. Gifts are taken from the inventory first and are otherwise
 * paid with Nova. A gift the wallet cannot pay leaves all data unchanged. A camera gift waits for
 * the image AI before its photo is stored, exported and kept as a moment. The chat list puts
 * pinned chats first and keeps archived ones apart, and the chat menu exports, pins and archives a
 * chat.
 */
package de.jalvonix.cuddmi

import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.performClick
import java.io.File
import java.time.LocalDate
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.annotation.GraphicsMode

// Real image decoding: the app checks the PNG that the image AI sends.
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class GiftsAndChatsTest : AppTest() {
    private fun chat() = model.data.chats.first()

    // The camera button opens the picker on the camera; another tile picks another gift.
    private fun giveGift(name: String?) {
        clickDescription("Mitternachtskamera")
        name?.let { click(it) }
        click("Verschenken")
    }

    @Test
    fun giftsComeFromStockFirstAndTheRestIsPaidWithNova() {
        StandInsProcess.start()
        start(AppData(profile = local, inventory = mapOf("heart" to 1, "camera" to 1)))
        openChat()
        giveGift("Herzschlüssel")
        // The chat then has three messages, the last two carrying the gift, and no reply is still
        // being sent.
        waitFor { chat().messages.size == 3 && model.sending == null }
        // The one heart in stock is used up, so the wallet's only entry is -1.
        assertEquals(0, model.data.inventory["heart"])
        assertEquals(listOf(-1), model.data.wallet.entries.map { it.amount })
        assertEquals(listOf("heart", "heart"), chat().messages.drop(1).map { it.giftId })

        giveGift("Herzschlüssel")
        waitFor { chat().messages.size == 5 && model.sending == null }
        // With no heart left, the gift itself is paid: -5 comes between the two -1 entries, 7 Nova
        // in all off the 30 the test counts from.
        assertEquals(listOf(-1, -5, -1), stored().wallet.entries.map { it.amount })
        assertEquals(30 - 7, model.data.wallet.permanent)
    }

    @Test
    fun tooLittleNovaIsRefusedAndChangesNothing() {
        start(AppData(profile = local, wallet = Wallet(permanent = 2), inventory = mapOf("camera" to 1)))
        openChat()
        val before = model.data
        giveGift("Brief")
        waitForText("Nicht genügend Nova.")
        // The refusal comes before any change, so the whole AppData equals the copy taken before.
        assertEquals(before, model.data)
    }

    @Test
    fun aCameraPhotoWaitsForTheImageAiAndIsSavedAndKeptAsAMoment() {
        val today = LocalDate.now()
        // Started with this flag, the image request fails, and the chat keeps a pending photo id
        // instead.
        StandInsProcess.start("--without-image")
        start(AppData(profile = local, inventory = mapOf("camera" to 1), event = EventState(starts = today.toString(), ends = today.plusDays(7).toString())))
        openChat()
        giveGift(null)
        waitForText("Die Bild-KI ist nicht erreichbar", substring = true)
        click("Ok")
        val pending = stored().chats.first().pendingPhoto
        assertTrue(pending.isNotBlank())
        // 200 points for the camera, 3 for the reply in the default mode
        assertEquals(203, model.data.event.relationshipScores[chat().id])

        // Restarting the process without the flag lets the repeated request succeed.
        StandInsProcess.start()
        click("Foto anfordern")
        waitFor { chat().pendingPhoto.isEmpty() }
        val photo = File(context.filesDir, "cuddmi/photos/$pending")
        // Bytes 1 to 3 of a PNG file's signature spell PNG, so the stored photo is a real PNG.
        assertTrue(photo.readBytes().copyOfRange(1, 4).contentEquals("PNG".toByteArray()))
        assertEquals(pending, stored().chats.first().messages.last().imageId)

        reveal("Lokal erzeugtes Charakterfoto")
        clickDescription("Lokal erzeugtes Charakterfoto")
        click("Foto auf dem Gerät speichern")
        val saved = File(context.cacheDir, "foto.png")
        pickDocument(saved)
        assertArrayEquals(photo.readBytes(), saved.readBytes())
        click("In meinen Momenten speichern")
        waitFor { stored().moments.map { it.imageId } == listOf(pending) }
    }

    @Test
    fun theChatListShowsPinnedChatsFirstAndArchivedOnesOnlyInTheArchive() {
        val chats = listOf(
            Chat(characterId = "adrian", updated = 2_000, messages = listOf(Message(role = "user", text = "Neu"))),
            Chat(characterId = "elena", updated = 1_000, pinned = true),
            Chat(characterId = "kael", updated = 3_000, archived = true),
        )
        start(AppData(profile = Profile(name = "Anna"), chats = chats))
        rule.onNode(hasContentDescription("Chat")).performClick()
        val top = { name: String -> text(name).fetchSemanticsNode().boundsInRoot.top }
        // Elena's chat is pinned, so it stands above Adrian's although it is older.
        assertTrue(top("Elena") < top("Adrian"))
        assertTrue(!shown("Kael"))
        click("Archiv")
        assertTrue(shown("Kael") && !shown("Adrian") && !shown("Elena"))
    }

    @Test
    fun chatOptionsExportTheChatAndPinAndRemoveIt() {
        start()
        openChat()
        clickDescription("Chatmenü")
        click("Chat-Einstellungen")
        click("Unterhaltung exportieren")
        val file = File(context.cacheDir, "chat.txt")
        pickDocument(file)
        assertTrue(file.readText().startsWith("Chat mit Adrian\n\nAdrian · "))
        assertTrue(file.readText().contains("Caféfenster"))
        click("Anheften")
        waitFor { stored().chats.first().pinned }
        click("Aus Chatliste entfernen")
        waitFor { stored().chats.first().archived }
        // Removing only archives the chat, so the list shows its empty message.
        assertTrue(shown("Noch keine Chats"))
    }
}
