/*
 * Checks chat and profile memory through the pages and then in the stored AppData. It covers the
 * hand-written global and chat memory texts, facts drawn from the user's words in demo mode and by
 * the local AI, and conflicting facts flagged for review. It also covers editing and removing
 * facts and their lines, facts dropped with the message they cite, and feedback on a single reply.
 */
package de.jalvonix.cuddmi

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextInput
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class MemoriesTest : AppTest() {
    private fun chat() = model.data.chats.first()

    private fun openChatMemory() {
        clickDescription("Chatmenü")
        click("Chat-Einstellungen")
        click("Chat-Gedächtnis")
    }

    /**
     * Builds chat c whose messages get the ids m0, m1 and so on, alternating user and assistant
     * roles and starting with the user, so tests can name a message by its id.
     */
    private fun seededChat(vararg texts: String, memories: List<Memory> = emptyList()) =
        Chat(id = "c", characterId = "adrian", messages = texts.mapIndexed { i, t -> Message(id = "m$i", role = if (i % 2 == 0) "user" else "assistant", text = t) }, memories = memories)

    @Test
    fun globalAndChatMemoryTextsAreSaved() {
        start()
        clickDescription("Profil")
        click("Globales Gedächtnis")
        type("Erinnerungen", "Ich mag ruhige Geschichten.")
        click("Gedächtnis speichern")
        waitFor { stored().profile.globalMemory == "Ich mag ruhige Geschichten." }
        clickDescription("Charaktere")
        openChat()
        openChatMemory()
        type("Erinnerungen", "Wir trafen uns im Café.")
        click("Gedächtnis speichern")
        waitFor { stored().chats.first().memory == "Wir trafen uns im Café." }
    }

    @Test
    fun inDemoModeSixNewMessagesTurnTheUsersWordsIntoMemories() {
        start()
        openChat()
        // Each message waits for its reply before the next one is typed; these three and their
        // replies are the six new messages the test's name counts.
        listOf("Ich heiße Anna", "Ich liebe Regen", "Ich trinke Tee").forEach { text ->
            rule.onNodeWithContentDescription("Nachricht").performTextInput(text)
            clickDescription("Senden")
            waitFor { chat().messages.last().role == "assistant" && model.sending == null }
        }
        waitFor { chat().memories.size == 3 }
        val chat = stored().chats.first()
        assertEquals(listOf("Ich heiße Anna", "Ich liebe Regen", "Ich trinke Tee"), chat.memories.map { it.text })
        // Each fact cites exactly the user message it came from, and memoryCheckpoint holds the id
        // of the chat's last message after the run.
        assertEquals(chat.messages.filter { it.role == "user" }.map { listOf(it.id) }, chat.memories.map { it.sourceIds })
        assertEquals(chat.messages.last().id, chat.memoryCheckpoint)
    }

    @Test
    fun theLocalAiCitesMessagesAndAConflictIsFlaggedAndLeftOutOfTheContext() {
        StandInsProcess.start()
        start(AppData(profile = local, chats = listOf(seededChat("Mein Lieblingsessen ist Pizza", "Lecker!", "Ich wohne in Köln", "Schön.", "Mein Lieblingsessen ist Sushi"))))
        clickDescription("Chat")
        click("Adrian")
        openChatMemory()
        click("Jetzt aktualisieren")
        waitFor { chat().memories.size == 3 }
        val memories = stored().chats.first().memories
        // With users at even indexes, m0, m2 and m4 are the three user messages; none of the
        // replies is cited.
        assertEquals(listOf(listOf("m0"), listOf("m2"), listOf("m4")), memories.map { it.sourceIds })
        // The two favourite-food facts contradict each other, so both are flagged, while the Köln
        // fact stands alone.
        assertEquals(listOf(true, false, true), memories.map { it.needsReview })
        // Only facts that are not flagged go into the context, each as subject, colon and text on
        // its own line.
        assertEquals("Nutzerfigur: Ich wohne in Köln\n", MemoryContext.relevant(chat()))
        assertTrue(onPage("BITTE PRÜFEN · MÖGLICHER WIDERSPRUCH"))
    }

    @Test
    fun editingAndRemovingMemoriesAndTheirDetailsChangeTheStoredChat() {
        val memories = listOf(Memory(id = "a", text = "Mag Tee\nWohnt in Köln", sourceIds = listOf("m0")), Memory(id = "b", text = "Hat eine Katze", sourceIds = listOf("m0")))
        start(AppData(profile = Profile(name = "Anna"), chats = listOf(seededChat("Hallo", "Hi", memories = memories))))
        clickDescription("Chat")
        click("Adrian")
        openChatMemory()
        // The first Bearbeiten button belongs to fact a; saving a hand edit marks the fact as not
        // automatic.
        rule.onAllNodes(hasText("Bearbeiten"))[0].performSemanticsAction(SemanticsActions.OnClick)
        type("Erinnerung", "Mag grünen Tee\nWohnt in Köln")
        click("Speichern")
        waitFor { stored().chats.first().memories.first().let { it.text == "Mag grünen Tee\nWohnt in Köln" && !it.automatic } }

        // The second Löschen button removes fact b.
        rule.onAllNodes(hasText("Löschen"))[1].performSemanticsAction(SemanticsActions.OnClick)
        click("Bestätigen")
        waitFor { stored().chats.first().memories.map { it.id } == listOf("a") }

        click("Auswertung ansehen")
        // Each line of a fact's text is a detail: as the results show, Bearbeiten at index 1
        // changes the Köln line, and Entfernen at index 0 then drops the tea line, leaving one
        // line.
        rule.onAllNodes(hasText("Bearbeiten"))[1].performSemanticsAction(SemanticsActions.OnClick)
        type("Detail", "Wohnt in Berlin")
        click("Speichern")
        waitFor { stored().chats.first().memories.single().text == "Mag grünen Tee\nWohnt in Berlin" }
        rule.onAllNodes(hasText("Entfernen"))[0].performSemanticsAction(SemanticsActions.OnClick)
        click("Bestätigen")
        waitFor { stored().chats.first().memories.single().text == "Wohnt in Berlin" }
    }

    @Test
    fun aFactCitingADeletedMessageGoesWithIt() {
        val memories = listOf(Memory(text = "Mag Tee", sourceIds = listOf("m0")), Memory(text = "Reist gern", sourceIds = listOf("m2")))
        start(AppData(profile = Profile(name = "Anna"), chats = listOf(seededChat("Ich mag Tee", "Schön", "Ich reise gern", memories = memories))))
        clickDescription("Chat")
        click("Adrian")
        node("Ich mag Tee").performSemanticsAction(SemanticsActions.OnLongClick)
        click("Löschen")
        click("Bestätigen")
        // Deleting m0 removes the fact that cites it and keeps the one citing m2.
        waitFor { stored().chats.first().memories.map { it.text } == listOf("Reist gern") }
    }

    @Test
    fun feedbackOnAMessageIsListedForItsChat() {
        start(AppData(profile = Profile(name = "Anna"), chats = listOf(seededChat("Hallo", "Eine langweilige Antwort"))))
        clickDescription("Chat")
        click("Adrian")
        node("Eine langweilige Antwort").performSemanticsAction(SemanticsActions.OnLongClick)
        click("Feedback")
        click("Öde")
        type("Details (optional)", "Zu wenig Handlung")
        click("Senden")
        // Feedback is stored with its chat, its message and the chosen reasons; the optional
        // detail shows later in the chat's list.
        waitFor { stored().feedback.map { Triple(it.chatId, it.messageId, it.reasons) } == listOf(Triple("c", "m1", listOf("Öde"))) }
        clickDescription("Chatmenü")
        click("Chat-Einstellungen")
        click("Gespeicherte Rückmeldungen")
        assertTrue(onPage("Öde") && onPage("Zu wenig Handlung"))
    }
}
