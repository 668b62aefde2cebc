/*
 * Shows the current local event, a form for starting the next one, and the archive of finished
 * rounds. Title, start and end are edited as plain strings and passed to newLocalEvent twice: once
 * on the button press, where an exception is reported as an error and success only opens a
 * confirmation dialog, and again inside model.change when that dialog is accepted.
 */
package de.jalvonix.cuddmi

import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import java.time.LocalDate

@Composable
fun EventSettings(model: AppModel, back: () -> Unit) {
    var title by rememberSaveable { mutableStateOf("Verhexte Herzen") }
    // Defaults cover 21 days: the end string is start plus 21 and is exclusive.
    var start by rememberSaveable { mutableStateOf(utcDay().toString()) }
    var end by rememberSaveable { mutableStateOf(utcDay().plusDays(21).toString()) }
    // Unlike the saveable inputs, the dialog flag uses plain remember, so it resets when the
    // screen is recreated.
    var confirm by remember { mutableStateOf(false) }
    Page("Lokale Events und Archiv", back) {
        Text("Aktuell: ${model.data.event.title}", style = MaterialTheme.typography.titleLarge)
        // The stored end is exclusive, so the last included day is shown.
        Text(
            "${model.data.event.starts} bis ${LocalDate.parse(model.data.event.ends).minusDays(1)} (UTC)",
        )
        Hint(
            "Eine neue Runde schließt die bisherige Wertung ab. Ihre Ranglisten und Auszeichnungen bleiben im Archiv erhalten. Bilder und Guthaben bleiben verfügbar.",
        )
        Field(title, { title = it.take(60) }, "Titel")
        // Ten characters is exactly the JJJJ-MM-TT length, so input is cut off beyond a full date.
        Field(start, { start = it.take(10) }, "Beginn · JJJJ-MM-TT")
        Field(end, { end = it.take(10) }, "Ende exklusiv · JJJJ-MM-TT")
        PrimaryButton(
            "Neue lokale Runde vorbereiten",
            {
                // The result of this call is discarded, and any exception leads to the error
                // message below.
                runCatching { model.data.newLocalEvent(title, start, end) }
                    .onSuccess { confirm = true }
                    .onFailure { model.setError("Gib gültige Daten und einen Zeitraum von 1 bis 366 Tagen ein.") }
            },
            enabled = !model.maintenance && model.sending == null,
        )
        HorizontalDivider()
        Text("Abgeschlossene Runden", style = MaterialTheme.typography.titleLarge)
        if (model.data.archivedEvents.isEmpty()) Hint("Noch keine archivierten Runden.")
        // asReversed iterates a reversed view, listing archives opposite to their stored order.
        model.data.archivedEvents.asReversed().forEach { archive ->
            Text(
                "${archive.title} · ${archive.starts}",
                style = MaterialTheme.typography.titleMedium,
            )
            Text("${archive.spins} Drehungen · ${archive.awards.size} Auszeichnungen")
            archive.awards.forEach { award ->
                val chat = model.chat(award.chatId)
                // A missing chat or character both fall back to the same label.
                val character = chat?.let { model.character(it.characterId)?.name } ?: "Entfernter Chat"
                Text("${award.track}: Platz ${award.rank} · $character")
            }
        }
    }
    if (confirm) {
        Confirm(
            "Neue Runde beginnen?",
            "Die bisherige Runde wird abgeschlossen und archiviert. Für die neue Runde gelten die eingegebenen Daten.",
            { confirm = false },
            {
                confirm = false
                // The fields' current values are used, and the notice appears only when change
                // returns true.
                if (model.change { it.newLocalEvent(title, start, end) }) model.setNotice("Neue lokale Runde gespeichert")
            },
        )
    }
}
