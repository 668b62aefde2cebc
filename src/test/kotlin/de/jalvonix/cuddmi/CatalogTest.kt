/*
 * Drives the catalog, the character editor and the persona form through the running app, and
 * checks what each step leaves in the model and in storage. Each test first calls start() from
 * AppTest, then clicks and types by the German labels a user sees. Saves land asynchronously, so
 * checks go through waitFor, or through stored(), which returns only once the written data equals
 * model.data. A fresh start() with only a profile is expected to hold eight characters, which the
 * nameless-character test relies on.
 */
package de.jalvonix.cuddmi

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performImeAction
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class CatalogTest : AppTest() {
    /**
     * Builds a user-made character tagged Fantasy, so only its blocked or draft flag can keep it
     * out of the Fantasy category.
     */
    private fun custom(name: String, blocked: Boolean = false, draft: Boolean = false) =
        Character(name = name, intro = "Eigene Figur", details = "d", greeting = "g", tags = listOf("Fantasy"), custom = true, blocked = blocked, draft = draft)

    @Test
    fun categoryAndSearchNarrowTheCatalogAndHiddenOrDraftCharactersNeverShow() {
        // Both extra characters carry the Fantasy tag, so their absence after choosing Fantasy
        // shows that the hidden and draft flags, not the category, keep them off the page.
        start(AppData(profile = Profile(name = "Anna"), characters = seedCharacters() + custom("Versteckt", blocked = true) + custom("Halbfertig", draft = true)))
        click("Fantasy")
        assertTrue(onPage("Kael") && onPage("Mira"))
        assertFalse(onPage("Adrian") || onPage("Versteckt") || onPage("Halbfertig"))

        clickDescription("Suche")
        type("Name, Geschichte oder Tag", "mira")
        // The IME action on the search field submits the query; typing alone is not expected to
        // record it.
        rule.onNode(hasSetTextAction()).performImeAction()
        // The query is kept exactly as typed, in lower case, as the only search entry.
        waitFor { model.data.searches == listOf("mira") }
        assertTrue(onPage("Mira"))
        assertFalse(onPage("Adrian") || onPage("Halbfertig"))
        click("Mira")
        // Opening a search result is expected to store the query in history and start a chat with
        // that character; history is read from storage and the chat from the live model.
        waitFor { stored().history == listOf("mira") && model.data.chats.single().characterId == "mira" }
    }

    @Test
    fun aNewCharacterIsSavedEditedKeptAsDraftAndDeletedWithItsChats() {
        start()
        clickDescription("Profil")
        click("Charakter erstellen")
        type("Charaktername", "Lumi")
        type("Einführung", "Eine Katze mit Geheimnissen")
        type("Eröffnungsszene", "*Lumi blinzelt.*")
        type("Charakterdetails", "Neugierig und verspielt")
        // The German chip label is stored as the tag "Romantic", so the label shown and the stored
        // tag differ.
        click("Romantisch")
        clickButton("Charakter erstellen")
        waitFor { stored().characters.any { it.name == "Lumi" } }
        val lumi = model.data.characters.first { it.name == "Lumi" }
        assertTrue(lumi.custom && !lumi.draft && lumi.tags == listOf("Romantic"))

        click("Meine Charaktere")
        click("Lumi")
        click("Chat starten")
        waitFor { model.data.chats.any { it.characterId == lumi.id } }
        clickDescription("Zurück")
        click("Bearbeiten")
        type("Einführung", "Eine Katze mit neuen Geheimnissen")
        // Saving as a draft stores the new intro together with draft = true in one write, which
        // the next wait checks as one condition.
        click("Als Entwurf speichern")
        waitFor { stored().characters.first { it.id == lumi.id }.let { it.draft && it.intro == "Eine Katze mit neuen Geheimnissen" } }

        clickDescription("Zurück")
        clickDescription("Zurück")
        clickDescription("Charaktere")
        // A draft no longer appears in the characters tab, so the only way back to it is the
        // drafts list under settings.
        assertFalse(onPage("Lumi"))
        settings("Charakterverwaltung")
        click("Entwürfe")
        click("Lumi")
        click("Charakter löschen")
        click("Bestätigen")
        // Deleting the character must also delete the chat started for it earlier; both are
        // checked on the same stored snapshot.
        waitFor { stored().let { data -> data.characters.none { it.id == lumi.id } && data.chats.none { it.characterId == lumi.id } } }
    }

    @Test
    fun aNamelessCharacterIsRefusedWithItsMessage() {
        start()
        clickDescription("Profil")
        click("Charakter erstellen")
        type("Einführung", "Ohne Namen")
        clickButton("Charakter erstellen")
        waitForText("Fülle Name, Einführung, Eröffnungsszene und Charakterdetails aus.")
        // The refused save leaves the eight characters of a fresh start unchanged, so nothing was
        // half-saved.
        assertEquals(8, model.data.characters.size)
    }

    @Test
    fun personasNeedAnAdultAgeAndOneDefaultAtMost() {
        start()
        clickDescription("Profil")
        click("Personas")
        clickButton("Persona erstellen")
        type("Name*", "Mara")
        type("Alter*", "17")
        click("Weiblich")
        clickButton("Persona erstellen")
        // Age 17 is below the allowed range of 18 to 120, so the error dialog appears and must be
        // closed with Ok before the age is typed again.
        waitForText("Gib ein Alter zwischen 18 und 120 Jahren ein.")
        click("Ok")
        type("Alter*", "30")
        clickButton("Persona erstellen")
        // The first persona becomes the default without any toggle being touched.
        waitFor { stored().personas.map { it.name to it.isDefault } == listOf("Mara" to true) }

        clickButton("Persona erstellen")
        type("Name*", "Jon")
        type("Alter*", "41")
        click("Männlich")
        // The form has exactly one toggleable node, the default switch; the expected list shows
        // the first persona losing its default flag, so at most one persona stays default.
        rule.onNode(isToggleable()).performSemanticsAction(SemanticsActions.OnClick)
        clickButton("Persona erstellen")
        waitFor { stored().personas.map { it.name to it.isDefault } == listOf("Mara" to false, "Jon" to true) }
    }
}
