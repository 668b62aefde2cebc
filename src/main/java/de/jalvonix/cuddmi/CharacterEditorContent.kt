/*
 * Renders the character editor form into a Compose column, binding every input to a MutableState
 * owned by the caller, so the class holds references rather than its own copies of the data. The
 * portrait preview and both save buttons build the character the same way, through `current`, from
 * those states plus `editingId`, `existing` and `model`. A save hands that result to
 * `model.updateCharacter` and calls `back()` only when it returns true. Image picking is delegated
 * to the supplied launcher, and deletion only raises the `deleting` flag for the caller to handle.
 */
package de.jalvonix.cuddmi

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Every field is a reference passed in by the caller, so edits made here are visible to the caller
 * and trigger recomposition there.
 */
internal class CharacterEditorContent(
    private val nameState: MutableState<String>,
    private val gender: MutableState<String>,
    private val intro: MutableState<String>,
    private val opening: MutableState<String>,
    private val detailsState: MutableState<String>,
    private val visualFacts: MutableState<String>,
    private val photoSeed: MutableState<String>,
    private val existing: Character?,
    private val model: AppModel,
    private val editingId: String,
    private val tags: MutableState<List<String>>,
    private val portrait: MutableIntState,
    private val profileImage: MutableState<String>,
    private val back: () -> Unit,
    private val picker: ManagedActivityResultLauncher<Array<String>, Uri?>,
    private val deleting: MutableState<Boolean>
) {
    /**
     * Declared as a ColumnScope extension so each element below is stacked in the caller's Column,
     * in the order written.
     */
    @Composable
    fun ColumnScope.Render() {
        Text("Charakterbild", fontSize = 18.sp, fontWeight = FontWeight.Medium)
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(16.dp)
        ) {
            // The preview reflects unsaved input, not the stored character. A blank name such as
            // "" or "  " is replaced by "?" only for display.
            Portrait(
                character = current(
                    editingId,
                    existing,
                    model,
                    nameState,
                    intro,
                    detailsState,
                    opening,
                    gender,
                    tags,
                    portrait,
                    profileImage,
                    visualFacts,
                    photoSeed,
                    draft = false
                ).copy(name = nameState.value.ifBlank { "?" }),
                modifier = Modifier
                    .size(width = 100.dp, height = 140.dp)
                    .clip(RoundedCornerShape(12.dp))
                    .clickable { picker.launch(arrayOf("image/*")) }
            )
            Column {
                TextButton(
                    onClick = { picker.launch(arrayOf("image/*")) },
                    content = { Text("Bild hochladen") }
                )
                // Cycles through eight portrait indices, wrapping from 7 to (7 + 1) % 8 = 0. It
                // also clears profileImage on every press.
                TextButton(
                    onClick = {
                        portrait.intValue = (portrait.intValue + 1) % 8
                        profileImage.value = ""
                    },
                    content = { Text("Illustration durchsuchen") }
                )
            }
        }
        // Input is cut to 50 characters before it is stored, so pasting 60 characters keeps only
        // the first 50. The same 50 is passed to the field.
        FormField(
            nameState.value,
            { nameState.value = it.take(50) },
            "Charaktername",
            50,
            placeholder = "Charakternamen eingeben"
        )
        Text("Charakter-Geschlecht", fontSize = 18.sp, fontWeight = FontWeight.Medium)
        // The gender state holds the chosen label string exactly as listed, for example
        // "Non-binary".
        ChoiceRow(
            options = listOf("Male", "Female", "Non-binary"),
            selected = gender.value,
            choose = { gender.value = it }
        )
        // Each long text field truncates its input in its change handler, here to 600 characters,
        // and passes the same number to the field.
        FormField(
            intro.value,
            { intro.value = it.take(600) },
            "Einführung",
            600,
            4,
            "Stelle deinen Charakter, die Geschichte oder beides kurz vor."
        )
        FormField(
            opening.value,
            { opening.value = it.take(2200) },
            "Eröffnungsszene",
            2200,
            5,
            "Schreibe die Hintergrundgeschichte und die erste Nachricht deines Charakters."
        )
        // The details field allows the most text, 9000 characters, and asks for the most lines of
        // the form fields.
        FormField(
            detailsState.value,
            { detailsState.value = it.take(9000) },
            "Charakterdetails",
            9000,
            7,
            "Beschreibe Alter, Aussehen, Persönlichkeit, Vorlieben, Hintergrund und Antwortstil."
        )
        Hint("Was du hier schreibst, beeinflusst das Verhalten und die Antworten deines Charakters.")
        FormField(
            visualFacts.value,
            { visualFacts.value = it.take(600) },
            "Festes Aussehen für Kamerafotos",
            600,
            3,
            "Alter, Haare, Augen, Gesicht, Kleidung und Zeichenstil"
        )
        // Only digits survive, capped at ten, so typing "12a-34" stores "1234". No length limit is
        // passed to the field here.
        FormField(
            photoSeed.value,
            { value -> photoSeed.value = value.filter { character -> character.isDigit() }.take(10) },
            "Bild-Startwert (optional)",
            placeholder = "Automatisch für diesen Charakter"
        )
        Hint("Feste Merkmale und derselbe Startwert machen Fotos ähnlicher. Das verwendete Bildmodell übernimmt keine exakte Gesichtsidentität aus dem Profilbild.")
        Text("Charakter-Sichtbarkeit", fontSize = 18.sp, fontWeight = FontWeight.Medium)
        Badge("PRIVAT · AUF DIESEM GERÄT")
        // The heading shows the tag count against 10. Each comma-separated entry of the resource
        // becomes a toggle chip; a tag is added only while fewer than 10 are chosen.
        Text(
            "Tags (${tags.value.size}/10)",
            fontSize = 18.sp,
            fontWeight = FontWeight.Medium
        )
        FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            stringResource(R.string.editor_label_3).split(",").forEach { tag ->
                Chip(tag, tag in tags.value) {
                    tags.value = if (tag in tags.value) tags.value - tag else if (tags.value.size < 10) tags.value + tag else tags.value
                }
            }
        }

        // A blank name, introduction, details or opening scene blocks the save and only sets
        // model.error. Whitespace-only text counts as blank. If updateCharacter returns false, the
        // screen stays open and no notice is set.
        PrimaryButton(
            text = if (existing == null) "Charakter erstellen" else "Änderungen speichern",
            onClick = {
                if (nameState.value.isBlank() ||
                    intro.value.isBlank() ||
                    detailsState.value.isBlank() ||
                    opening.value.isBlank()
                ) {
                    model.error = "Fülle Name, Einführung, Eröffnungsszene und Charakterdetails aus."
                } else if (model.updateCharacter(
                        current(
                            editingId,
                            existing,
                            model,
                            nameState,
                            intro,
                            detailsState,
                            opening,
                            gender,
                            tags,
                            portrait,
                            profileImage,
                            visualFacts,
                            photoSeed,
                            draft = false
                        )
                    )
                ) {
                    model.notice = "Charakter gespeichert"
                    back()
                }
            }
        )
        // A draft skips the required-field check and is built with draft = true. A blank name is
        // replaced by "Unbenannter Entwurf" so the draft still has a name.
        TextButton(
            onClick = {
                val draft = current(
                    editingId,
                    existing,
                    model,
                    nameState,
                    intro,
                    detailsState,
                    opening,
                    gender,
                    tags,
                    portrait,
                    profileImage,
                    visualFacts,
                    photoSeed,
                    draft = true
                )
                val safeName = nameState.value.ifBlank { "Unbenannter Entwurf" }
                if (model.updateCharacter(draft.copy(name = safeName))) {
                    model.notice = "Entwurf gespeichert"
                    back()
                }
            },
            content = { Text("Als Entwurf speichern") }
        )
        // Deletion is offered only for an existing character whose custom flag is true; the button
        // only sets deleting and removes nothing itself.
        if (existing?.custom == true) {
            TextButton(
                onClick = { deleting.value = true },
                content = { Text("Charakter löschen", color = Color(0xffb42318)) }
            )
        }
    }

}

/** Builds the character from the editor's states; the seed falls back to one derived from the id. */
internal fun current(
    editingId: String,
    existing: Character?,
    model: AppModel,
    name: MutableState<String>,
    intro: MutableState<String>,
    details: MutableState<String>,
    opening: MutableState<String>,
    gender: MutableState<String>,
    tags: MutableState<List<String>>,
    portrait: MutableIntState,
    image: MutableState<String>,
    visual: MutableState<String>,
    photoSeed: MutableState<String>,
    draft: Boolean
) = Character(
    editingId,
    name.value.trim(),
    intro.value.trim(),
    details.value.trim(),
    opening.value.trim(),
    gender.value,
    tags.value,
    portrait.intValue,
    image.value,
    true,
    existing?.liked ?: false,
    existing?.blocked ?: false,
    draft,
    model.data.profile.name,
    visual.value.trim(),
    photoSeed.value.toIntOrNull() ?: (editingId.hashCode() and Int.MAX_VALUE)
)
