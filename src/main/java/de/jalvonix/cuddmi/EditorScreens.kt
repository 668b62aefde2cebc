/*
 * Provides the Compose editing screens for characters, personas and the user profile, plus a
 * shared labelled text field and a persona avatar. Each editor takes a snapshot of the stored
 * record for its id, seeds saveable local state from it, and recomputes a dirty flag by comparing
 * every field against that snapshot or its default. Input is trimmed to length inside the change
 * callbacks. On save a new record is built and handed to the model, and navigation goes back only
 * when the model call returns true. Images come from the system document picker, which takes a
 * persistable read grant before the URI string is stored.
 */
package de.jalvonix.cuddmi

import android.content.Intent
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TextField
import androidx.compose.material3.TextFieldDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import de.jalvonix.cuddmi.R
import kotlin.collections.emptyList
import kotlin.text.isBlank
import kotlin.text.take
import kotlin.text.toIntOrNull
import kotlin.text.trim

/**
 * Stateless field: the caller owns the value and does any truncation in onChange, while max only
 * drives the counter. With value "Lumi" and max 50 the counter reads "4/50".
 */
@Composable
fun FormField(
    value: String,
    onChange: (String) -> Unit,
    title: String,
    max: Int = 0,
    lines: Int = 1,
    placeholder: String = ""
) {
    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(title, modifier = Modifier.weight(1f), fontSize = 18.sp, fontWeight = FontWeight.Medium)
            // The counter is hidden at the default max of 0, which the photo-variant and age
            // fields rely on.
            if (max > 0) Text("${value.length}/$max", color = muted, fontSize = 12.sp)
        }
        TextField(
            value = value, onValueChange = onChange,
            modifier = Modifier.fillMaxWidth().semantics {
                // The title is drawn as a separate Text outside the field, so it is also attached
                // as the field's content description for accessibility services.
                contentDescription = title
            },
            placeholder = { Text(placeholder) },
            singleLine = lines == 1,
            minLines = lines,
            shape = RoundedCornerShape(12.dp),
            colors = TextFieldDefaults.colors(
                focusedContainerColor = panel,
                unfocusedContainerColor = panel,
                focusedIndicatorColor = Color.Transparent,
                unfocusedIndicatorColor = Color.Transparent
            )
        )
    }
}

/**
 * Serves both creating and editing. When model.character(id) yields null, every field starts from
 * a default and the header and delete button change to match.
 */
@Composable
fun CharacterEditor(model: AppModel, id: String, back: () -> Unit) {
    // The snapshot is taken once per id. It is the baseline for the dirty check and the source of
    // liked, blocked and draft when saving, so later model changes to this character are not
    // picked up while the screen stays open.
    val character = remember(id) { model.character(id) }
    val nameState = rememberSaveable(id) { mutableStateOf(character?.name ?: "") }; var name by nameState
    val introState = rememberSaveable(id) { mutableStateOf(character?.intro ?: "") }; var intro by introState
    val detailsState = rememberSaveable(id) { mutableStateOf(character?.details ?: "") }; var details by detailsState
    val greetingState = rememberSaveable(id) { mutableStateOf(character?.greeting ?: "") }; var greeting by greetingState
    // The "Male" default must match the one in the dirty check below, or an untouched new
    // character would count as changed.
    val genderState = rememberSaveable(id) { mutableStateOf(character?.gender ?: "Male") }; var gender by genderState
    val portraitState = rememberSaveable(id) { mutableIntStateOf(character?.portrait ?: 0) }; var portrait by portraitState
    val imageState = rememberSaveable(id) { mutableStateOf(character?.image ?: "") }; var image by imageState
    val tagsState = rememberSaveable(id) { mutableStateOf(character?.tags ?: emptyList<String>()) }; var tags by tagsState
    val visualState = rememberSaveable(id) { mutableStateOf(character?.visualDescription ?: "") }; var visual by visualState
    // The seed is kept as text so the field can be empty. At save, an empty or unparsable value
    // falls back to charId.hashCode() masked with Int.MAX_VALUE, which is never negative; a hash
    // of -5 becomes 2147483643.
    val photoSeedState = rememberSaveable(id) {
        mutableStateOf(character?.photoSeed?.toString() ?: "")
    }
    var photoSeed by photoSeedState
    // Neue Charaktere erhalten einmalig eine ID, die beim Speichern verwendet wird.
    val charId = rememberSaveable(id) { character?.id ?: newId() }

    // Baut den Charakter aus den aktuellen Eingaben.
    fun edited(draft: Boolean) = current(charId, character, model, nameState, introState, detailsState, greetingState, genderState, tagsState, portraitState, imageState, visualState, photoSeedState, draft)

    // Plain remember, not saveable: after activity recreation both dialogs start closed again.
    var leaving by remember { mutableStateOf(false) }
    val confirmDeleteState = remember { mutableStateOf(false) }; var confirmDelete by confirmDeleteState
    val context = LocalContext.current
    // A cancelled picker delivers null and changes nothing. The persistable grant keeps the URI
    // readable after restarts. If taking it throws, image keeps its old value and an error is
    // shown instead.
    val launcher = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        if (uri != null) try {
            context.contentResolver.takePersistableUriPermission(
                uri,
                Intent.FLAG_GRANT_READ_URI_PERMISSION
            )
            image = uri.toString()
        } catch (_: Exception) {
            model.setError("Das Bild konnte nicht gespeichert werden. Wähle eine Datei aus dem Gerätespeicher.")
        }
    }
    // Recomputed on every recomposition. Typing one letter into an empty name makes it true, and
    // deleting it again makes it false, because the comparison is by value and not by edit
    // history.
    val dirty = name != (character?.name ?: "") ||
        intro != (character?.intro ?: "") ||
        details != (character?.details ?: "") ||
        greeting != (character?.greeting ?: "") ||
        gender != (character?.gender ?: "Male") ||
        image != (character?.image ?: "") ||
        portrait != (character?.portrait ?: 0) ||
        tags != (character?.tags ?: emptyList<String>()) ||
        visual != (character?.visualDescription ?: "") ||
        photoSeed != (character?.photoSeed?.toString() ?: "")
    // Used by the page's own back action. When the form is clean it leaves at once.
    val onBack = { if (dirty) leaving = true else back() }
    // Enabled only while dirty, so a system back on a clean form is not intercepted and falls
    // through to the normal back handling.
    BackHandler(dirty) { leaving = true }
    Page(
        if (character == null) "Charakter erstellen" else "Charakter bearbeiten",
        onBack
    ) {
        // The form with its preview, illustration cycling, tags, saving, drafts and the way to
        // delete; deleting asks first through the dialog below.
        CharacterEditorContent(nameState, genderState, introState, greetingState, detailsState, visualState, photoSeedState, character, model, charId, tagsState, portraitState, imageState, back, launcher, confirmDeleteState).run { Render() }
    }
    // Confirming saves and leaves. In the dismiss row, the first button only closes the dialog,
    // and the second closes it and leaves without saving.
    if (leaving) AlertDialog(
        { leaving = false },
        {
            TextButton({
                // If the save fails, leaving stays true and the dialog remains open over the form.
                if (model.saveCharacter(edited(character?.draft ?: false))) {
                    leaving = false
                    back()
                }
            }) { Text(stringResource(R.string.editor_label_7)) }
        },
        dismissButton = {
            Row {
                TextButton(
                    {
                        leaving = false
                    }
                ) { Text(stringResource(R.string.editor_label_5)) }
                TextButton({ leaving = false; back() }) { Text(stringResource(R.string.editor_label_6)) }
            }
        },
        title = {},
        text = {}
    )
    // Navigates back only when deleteCharacter returns true.
    if (confirmDelete) Confirm(
        "Charakter löschen?",
        "Der Charakter und alle zugehörigen lokalen Chats werden endgültig gelöscht.",
        { confirmDelete = false }, {
            if (model.deleteCharacter(id)) back()
        }
    )
}

/**
 * A blank image, including one made only of spaces, shows the bundled default drawable. Any other
 * value goes through Portrait by way of a temporary Character, so personas and characters share
 * image display. Both branches are clipped to a circle.
 */
@Composable
fun PersonaAvatar(p: Persona, modifier: Modifier = Modifier) {
    if (p.image.isBlank()) {
        Image(
            painter = painterResource(id = R.drawable.icon_user_avatar_default),
            contentDescription = p.name,
            modifier = modifier.clip(CircleShape)
        )
    } else {
        Portrait(
            Character(name = p.name, intro = "", details = "", greeting = "", image = p.image),
            modifier.clip(CircleShape)
        )
    }
}

@Composable
fun PersonaCard(p: Persona, click: () -> Unit) {
    // The whole card surface is the click target.
    Surface(
        Modifier
            .fillMaxWidth()
            .clickable(onClick = click),
        RoundedCornerShape(14.dp),
        panel
    ) {
        Row(
            Modifier.padding(16.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(14.dp)
        ) {
            PersonaAvatar(p, Modifier.size(52.dp))
            Column(
                Modifier.weight(1f),
                verticalArrangement =
                    Arrangement.spacedBy(5.dp)
            ) {
                Text(p.name, fontSize = 18.sp, fontWeight = FontWeight.Bold)
                // The subtitle joins the age and label(gender) with a middle dot, for example "25
                // · " followed by the gender label.
                Hint(
                    p.age.toString() + " · " + label(
                        p.gender
                    )
                )
                if (p.isDefault) Badge("STANDARD")
            }
            Text("›", color = muted, fontSize = 25.sp)
        }
    }
}

/**
 * Opens the editor with a "persona:" route. An id after the prefix edits that persona, while an
 * empty suffix creates a new one. The create button is shown even when the empty state is.
 */
@Composable
fun PersonasScreen(model: AppModel, go: (String) -> Unit, back: () -> Unit) {
    Page(
        "Personas",
        back
    ) {
        if (model.data.personas.isEmpty()) {
            EmptyState(
                "Noch keine Personas",
                "Erstelle Personas. Wähle in jedem Chat, wer du bist."
            )
        }
        model.data.personas.forEach { pers ->
            PersonaCard(pers) {
                go(
                    "persona:" + pers.id
                )
            }
        }
        PrimaryButton("Persona erstellen", { go("persona:") })
    }
}

@Composable
fun PersonaEditor(model: AppModel, id: String, back: () -> Unit) {
    // The lookup is done once per id. When no persona matches, the editor creates a new one.
    val persona = remember(id) { model.data.personas.find { it.id == id } }
    var name by rememberSaveable(id) { mutableStateOf(persona?.name ?: "") }
    // Age is held as text so the field can start empty. The stored Int is converted back only at
    // save.
    var age by rememberSaveable(id) { mutableStateOf(persona?.age?.toString() ?: "") }
    // Gender starts empty, unlike the character editor, so the user must pick one before the save
    // check passes.
    var gender by rememberSaveable(id) { mutableStateOf(persona?.gender ?: "") }
    var details by rememberSaveable(id) { mutableStateOf(persona?.details ?: "") }
    var image by rememberSaveable(id) { mutableStateOf(persona?.image ?: "") }
    // A new persona starts as the default only when no personas exist yet, so the first one
    // created becomes the default. The dirty check uses the same expression, so an untouched new
    // form stays clean.
    var isDefault by rememberSaveable(id) {
        mutableStateOf(persona?.isDefault ?: model.data.personas.isEmpty())
    }
    var confirmDelete by remember { mutableStateOf(false) }
    var leaving by remember { mutableStateOf(false) }
    val context = LocalContext.current
    // Works like the character editor's picker: null is ignored, and a refused persistable grant
    // keeps the old image and reports an error.
    val launcher = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        if (uri != null) try {
            context.contentResolver.takePersistableUriPermission(
                uri,
                Intent.FLAG_GRANT_READ_URI_PERMISSION
            )
            image = uri.toString()
        } catch (_: Exception) {
            model.setError("Das Profilbild konnte nicht gespeichert werden.")
        }
    }
    val dirty = name != (persona?.name ?: "") ||
        age != (persona?.age?.toString() ?: "") ||
        gender != (persona?.gender ?: "") ||
        details != (persona?.details ?: "") ||
        image != (persona?.image ?: "") ||
        isDefault != (persona?.isDefault ?: model.data.personas.isEmpty())
    val onBack = { if (dirty) leaving = true else back() }
    BackHandler(dirty) { leaving = true }
    Page(if (persona == null) "Persona erstellen" else "Persona bearbeiten", onBack) {
        Column(
            Modifier
                .fillMaxWidth()
                .clickable { launcher.launch(arrayOf("image/*")) },
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(10.dp)
        ) {
            PersonaAvatar(
                Persona(name = name, image = image),
                Modifier.size(94.dp)
            )
            Text("Profilbild auswählen", color = muted, fontSize = 14.sp)
        }
        FormField(name, { name = it.take(50) }, "Name*", 50, placeholder = "Dein Name")
        // Only digits are kept, at most three. Input "1a8" becomes "18", and the value always fits
        // in an Int.
        FormField(
            age,
            { age = it.filter(Char::isDigit).take(3) },
            "Alter*",
            placeholder = "Du musst mindestens 18 Jahre alt sein"
        )
        Text("Geschlecht*", fontSize = 18.sp, fontWeight = FontWeight.Medium)
        ChoiceRow(listOf("Female", "Male", "Non-binary"), gender, { gender = it })
        FormField(
            details,
            { details = it.take(9000) },
            "Details",
            9000,
            lines = 6,
            placeholder = "Beschreibe deine Persönlichkeit, deinen Hintergrund und deine Vorlieben."
        )
        Row(verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                Text(
                    "Standard-Persona",
                    fontSize = 18.sp
                )
                Hint(
                    "Wird automatisch in neuen Chats verwendet"
                )
            }
            Switch(isDefault, { isDefault = it })
        }
        // Checks run in order: validatePersona's message first, then the gender check. Only when
        // both pass is the persona built and saved.
        PrimaryButton(if (persona == null) "Persona erstellen" else "Persona speichern", {
            val validationError = validatePersona(name, age, details)
            if (validationError != null) model.setError(validationError)
            else if (gender.isBlank()) model.setError("Wähle ein Geschlecht aus.")
            else {
                // An edit keeps the existing id, while a new persona gets a fresh one on each
                // press.
                val saveId = persona?.id ?: newId()
                if (model.savePersona(
                        Persona(
                            saveId,
                            name.trim(),
                            age.toInt(),
                            gender,
                            details.trim(),
                            isDefault,
                            image
                        )
                    )
                ) {
                    // The notice and navigation happen only when savePersona returns true.
                    model.setNotice("Persona gespeichert")
                    back()
                }
            }
        })
        if (persona != null) TextButton({ confirmDelete = true }) {
            Text(
                stringResource(
                    R.string.editor_label_9
                )
            )
        }
    }
    // The screen navigates back right after deletePersona, without checking a result.
    if (confirmDelete) Confirm("Persona löschen?", "Die Chats bleiben erhalten und verwenden anschließend keine Persona.", {
        confirmDelete = false
    }) { model.deletePersona(id); back() }
    // Confirming discards: back is called without saving. This is the only way out while the form
    // is dirty.
    if (leaving) Confirm("Änderungen verwerfen?", "Deine noch nicht gespeicherten Änderungen gehen verloren.", {
        leaving = false
    }, back)
}

/**
 * Has no dirty tracking: back always leaves and drops unsaved edits. The state is seeded once from
 * the stored profile.
 */
@Composable
fun ProfileEditor(model: AppModel, back: () -> Unit) {
    var name by rememberSaveable { mutableStateOf(model.data.profile.name) }
    var bio by rememberSaveable { mutableStateOf(model.data.profile.bio) }
    Page("Profil bearbeiten", back) {
        FormField(
            name,
            { name = it.take(50) },
            "Anzeigename",
            50
        )
        FormField(
            bio,
            { bio = it.take(500) },
            "Bio",
            500,
            lines = 5,
            placeholder = "Erzähle etwas über dich."
        )
        // copy keeps every other profile field as it was. The button is disabled while the name is
        // blank, and the screen closes only when model.profile returns true.
        PrimaryButton("Speichern", {
            if (model.profile(
                    model.data.profile.copy(
                        name = name.trim(),
                        bio = bio.trim()
                    )
                )
            ) back()
        }, enabled = name.isNotBlank())
    }
}
