/*
 * Plays out chat scenarios, either in demo mode or against the local endpoint, and checks the
 * messages, request state, wallet and suggestions the app keeps for each chat. send() types into
 * the field described as "Nachricht" and taps "Senden". longPress() fires the long-click semantics
 * action on a message to open its menu. openChat leaves the greeting as the first assistant
 * message, so message counts start at one and each exchange adds two. chat() reads the first chat
 * from the live model, while stored() waits until storage matches it.
 */
package de.jalvonix.cuddmi

import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performTextInput
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class ChatPageTest : AppTest() {
    private fun send(text: String) {
        rule.onNodeWithContentDescription("Nachricht").performTextInput(text)
        clickDescription("Senden")
    }

    private fun chat() = model.data.chats.first()

    /**
     * node() scrolls lazy lists to the message first; without that, a message outside the composed
     * part of the list has no node to long-press.
     */
    private fun longPress(text: String) = node(text).performSemanticsAction(SemanticsActions.OnLongClick)

    @Test
    fun demoRepliesToEachMessage() {
        start()
        openChat()
        send("Hallo Adrian")
        // The greeting, the user message and the demo reply make three.
        waitFor { chat().messages.size == 3 }
        send("Wie geht es dir?")
        waitFor { chat().messages.size == 5 }
        val messages = stored().chats.first().messages
        assertEquals(listOf("assistant", "user", "assistant", "user", "assistant"), messages.map { it.role })
        // Two demo replies in a row are expected to differ, so a fixed canned answer would fail
        // here.
        assertNotEquals(messages[2].text, messages[4].text)
    }

    @Test
    fun blankMessageCannotBeSent() {
        start()
        openChat()
        rule.onNodeWithContentDescription("Nachricht").performTextInput("   ")
        rule.onNodeWithContentDescription("Senden").assertIsNotEnabled()
    }

    @Test
    fun streamedReplyOfTheLocalAiIsShownAndStored() {
        // StandInsProcess must run before start() so the local endpoint answers; the
        // refused-request test leaves it off and gets the unreachable error instead.
        StandInsProcess.start()
        start(AppData(profile = local))
        openChat()
        send("Ich mag Regen")
        // Waiting for streamedText first shows that the reply was shown in pieces before it was
        // stored as a whole message.
        waitFor { model.streamedText.isNotBlank() }
        waitFor { chat().messages.size == 3 }
        val reply = stored().chats.first().messages.last()
        assertTrue(reply.text, reply.text.contains("Ich mag Regen") && reply.text.contains("Adrian"))
        assertTrue(onPage("das merke ich mir", substring = true))
        // A completed reply costs exactly one unit from the wallet, and the chat's pending request
        // is cleared afterwards.
        assertEquals(listOf(-1), model.data.wallet.entries.map { it.amount })
        assertEquals(null, chat().request)
    }

    @Test
    fun stopEndsTheRunningReplyAndKeepsItsText() {
        StandInsProcess.start()
        start(AppData(profile = local))
        openChat()
        send("Erzähl mir eine lange Geschichte")
        waitFor { model.streamedText.isNotBlank() }
        // Stop is tapped while text is still streaming; the chat then keeps only the greeting and
        // the user message, marks the request as stopped with its partial text, and charges
        // nothing.
        click("Stoppen")
        waitFor { model.sending == null }
        val chat = stored().chats.first()
        assertEquals(2, chat.messages.size)
        assertEquals("stopped", chat.request?.status)
        assertTrue(chat.request!!.partial.isNotBlank())
        assertTrue(onPage("Die Antwort wurde gestoppt."))
        assertTrue(model.data.wallet.entries.isEmpty())
    }

    @Test
    fun refusedRequestShowsTheGermanErrorAndKeepsTheMessage() {
        // StandInsProcess is not started here, so the local endpoint refuses; the user message
        // stays last, the request is marked failed, nothing is charged, and a retry is offered
        // once the dialog is closed.
        start(AppData(profile = local))
        openChat()
        send("Hallo?")
        waitForText("Die lokale KI ist nicht erreichbar", substring = true)
        val chat = stored().chats.first()
        assertEquals("Hallo?", chat.messages.last().text)
        assertEquals("failed", chat.request?.status)
        assertTrue(model.data.wallet.entries.isEmpty())
        click("Ok")
        assertTrue(onPage("Erneut senden"))
    }

    @Test
    fun editDeleteBacktrackAndClearChangeTheStoredChat() {
        start()
        openChat()
        send("Erste Nachricht")
        waitFor { chat().messages.size == 3 }
        send("Zweite Nachricht")
        waitFor { chat().messages.size == 5 }

        longPress("Erste Nachricht")
        click("Bearbeiten")
        rule.onNode(hasSetTextAction() and hasText("Erste Nachricht")).performTextReplacement("Geänderte Nachricht")
        click("Speichern")
        // The edited message keeps its place at index 1, right after the greeting, and carries the
        // edited flag.
        waitFor { stored().chats.first().messages[1].let { it.text == "Geänderte Nachricht" && it.edited } }

        longPress("Zweite Nachricht")
        click("Löschen")
        click("Bestätigen")
        waitFor { stored().chats.first().messages.none { it.text == "Zweite Nachricht" } }
        // Greeting, first message, first reply, second message and second reply make five;
        // deleting the second message leaves four, so its reply is kept.
        assertEquals(4, chat().messages.size)

        longPress("Geänderte Nachricht")
        click("Zu dieser Nachricht zurückgehen")
        click("Bestätigen")
        waitFor { stored().chats.first().messages.map { it.text }.last() == "Geänderte Nachricht" }
        // Going back to the edited message drops everything after it: of the four messages only
        // the greeting and the edited message stay.
        assertEquals(2, chat().messages.size)

        clickDescription("Chatmenü")
        click("Neuer Chat")
        click("Abbrechen")
        // Cancelling the confirmation closes it, and the chat menu with its "Neuer Chat" entry is
        // gone as well.
        assertFalse(shown("Neuer Chat"))

        clickDescription("Chatmenü")
        click("Chatverlauf löschen")
        click("Bestätigen")
        // Clearing the history empties the list completely, greeting included.
        waitFor { stored().chats.first().messages.isEmpty() }
    }

    @Test
    fun suggestionsAppearForTheirChatOnly() {
        start()
        openChat()
        click("Inspirieren")
        waitForText("Was hat dich heute hierhergeführt?")
        assertTrue(shown("*Ich lächle.* Finden wir heraus, wohin uns das führt?"))
        // One tap on the suggestion button counts as one stored use.
        assertEquals(1, stored().inspirationUses)
        clickDescription("Zurück")
        clickDescription("Zurück")
        openChat("Elena")
        // Suggestions belong to the chat they were made for; another character's chat does not
        // show them.
        assertFalse(shown("Was hat dich heute hierhergeführt?"))
    }

    @Test
    fun choosingAPersonaIsStoredOnTheChat() {
        val persona = Persona(name = "Mara", age = 30, gender = "Female")
        start(AppData(profile = Profile(name = "Anna"), personas = listOf(persona)))
        openChat()
        clickDescription("Chatmenü")
        click("Persona wählen")
        click("Mara")
        // The chosen persona is stored by its id on the chat, and the page then names the persona
        // the user writes as.
        waitFor { stored().chats.first().personaId == persona.id }
        assertTrue(onPage("Du schreibst als Mara"))
    }
}
