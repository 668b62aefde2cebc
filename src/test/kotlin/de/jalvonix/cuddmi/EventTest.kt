/*
 * Drives the event pages through AppTest's helpers and checks each effect on model.data and on the
 * stored data. One test prepares a new local round and walks its check-in, spins, a Nova pack and
 * a like on a moment. The other seeds a round that ended yesterday and checks its settlement, its
 * closed actions and its archiving. Refused model calls set model.error, which the tests clear
 * before going on.
 */
package de.jalvonix.cuddmi

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.isDialog
import java.time.LocalDate
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class EventTest : AppTest() {
    private val today = LocalDate.now()

    private fun event() = model.data.event

    @Test
    fun aNewLocalRoundOpensCheckInSpinsPacksAndLikes() {
        val moment = Moment(imageId = newId(), characterId = "adrian")
        start(AppData(profile = Profile(name = "Anna"), wallet = Wallet(permanent = 100), moments = listOf(moment)))
        settings("Lokale Events und Archiv")
        click("Neue lokale Runde vorbereiten")
        click("Bestätigen")
        waitFor { event().active() }
        // Confirming archives the event the app held before, so its id is the only archived one.
        assertEquals(listOf("halloween-2026"), stored().archivedEvents.map { it.id })
        clickDescription("Zurück")
        click("Verhexte Herzen und Momente")

        // The rules button carries no label; its panel is longer than the screen.
        rule.onAllNodes(hasClickAction() and hasText(""))[0].performClick()
        text("Verstanden").performScrollTo().assertIsDisplayed().performClick()
        assertFalse(shown("Teilnahmeregeln"))

        click("Tagesbonus · 0/7 eingecheckt")
        click("Abholen")
        assertEquals(1, event().freeSpins)
        // Check-in works once a day: the button turns disabled, and a direct second call returns
        // false with this error.
        node("Heute abgeholt").assertIsNotEnabled()
        assertFalse(model.eventCheckIn())
        assertEquals("Die Belohnung ist bereits abgeholt.", model.error)
        model.error = null
        pressBack()

        click("1-mal drehen")
        waitForText("Deine Gewinne")
        click("Weiter")
        // The single spin is paid with the free spin from the check-in, so the 100 Nova stay.
        assertEquals(0, event().freeSpins)
        assertEquals(100, model.data.wallet.permanent)

        repeat(2) {
            // The inventory is taken before each round so that only that round's gifts are
            // counted; prizes without a gift id are left out of the check.
            val inventory = model.data.inventory
            click("10-mal drehen")
            waitForText("Deine Gewinne")
            click("Weiter")
            event().lastPrizes.filter { it.giftId.isNotBlank() }.groupBy { it.giftId }.forEach { (gift, prizes) ->
                assertEquals((inventory[gift] ?: 0) + prizes.sumOf { it.quantity }, model.data.inventory[gift])
            }
        }
        // Two rounds of ten took 90 of the 100 Nova, 45 each, so the 10 left are too few for a
        // third round.
        assertEquals(10, model.data.wallet.permanent)
        assertFalse(model.eventSpin(10))
        assertEquals("Nicht genügend Nova.", model.error)
        model.error = null

        click("1.000")
        // The pack dialog's buttons carry no label; confirming is the last of them.
        rule.onAllNodes(hasClickAction() and hasAnyAncestor(isDialog())).let { it[it.fetchSemanticsNodes().size - 1] }
            .performSemanticsAction(SemanticsActions.OnClick)
        // The pack adds 1,000 Nova to the 10 left; a second purchase of the same pack is refused
        // and leaves the balance as it is.
        waitFor { stored().wallet.permanent == 1_010 }
        assertFalse(model.eventPack(1_000))
        assertEquals(1_010, model.data.wallet.permanent)
        model.error = null

        click("Momente")
        click("♡ Gefällt mir")
        waitFor { stored().moments.single().liked }
    }

    @Test
    fun anEndedRoundIsSettledIntoAwardsClosesItsActionsAndGoesToTheArchive() {
        val chats = listOf(Chat(id = "a", characterId = "adrian"), Chat(id = "b", characterId = "elena"))
        val ended = EventState(id = "runde", title = "Runde", starts = today.minusDays(10).toString(), ends = today.minusDays(1).toString(),
            relationshipScores = mapOf("a" to 30, "b" to 50), giftScores = mapOf("a" to 2), freeSpins = 3)
        start(AppData(profile = Profile(name = "Anna"), chats = chats, event = ended))
        waitFor { event().settledAt > 0 }
        // Each score table is ranked from high to low: for points b (50) comes first and a (30)
        // second, and only a has gift scores. The 3 unspent free spins are cleared.
        assertEquals(listOf(EventAward("b", "Punkte", 1, 1), EventAward("a", "Punkte", 2, 2), EventAward("a", "Geschenke", 1, 1)), stored().event.awards)
        assertEquals(0, event().freeSpins)
        assertFalse(model.eventSpin(1))
        assertEquals("Diese Aktion ist beendet.", model.error)
        model.error = null

        settings("Verhexte Herzen und Momente")
        node("1-mal drehen").assertIsNotEnabled()
        click("Ranglisten")
        click("Belohnungen")
        assertTrue(onPage("Punkte · Platz 1\nElena"))
        clickDescription("Zurück")
        click("Lokale Events und Archiv")
        click("Neue lokale Runde vorbereiten")
        click("Bestätigen")
        waitFor { stored().archivedEvents.map { it.id } == listOf("runde") }
        assertTrue(onPage("3 Auszeichnungen", substring = true))
    }
}
