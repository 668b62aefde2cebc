/*
 * Renders the memory page for either the global profile or a single chat inside a Compose column.
 * Typed text lives in the caller's memory state, and saving writes the trimmed text to the profile
 * or the chat through AppModel before going back. For a chat, it also shows the automatic-memory
 * switch, a manual refresh or a progress row, any memoryError, and every stored memory through
 * MemoryEntry. The editing, edited and removing states come from the caller and are only passed on
 * to the entries.
 */
package de.jalvonix.cuddmi

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
internal fun ColumnScope.MemoriesScreenPage(global: Boolean, memory: MutableState<String>, model: AppModel, id: String, back: () -> Unit, chat: Chat?, go: (String) -> Unit, editing: MutableState<Memory?>, edited: MutableState<String>, removing: MutableState<Memory?>) {
    Text(if (global) "Gilt für alle Charaktere" else "Was dein Charakter sich merkt", fontSize = 22.sp, fontWeight = FontWeight.Bold)
    // Each edit is cut to 6000 characters, so pasting 6500 characters keeps only the first 6000.
    FormField(memory.value, remember(memory) { { value: String -> memory.value = value.take(6000) } }, "Erinnerungen", 6000, 4, "Wichtige Vorlieben und Details …")
    PrimaryButton("Gedächtnis speichern", {
        val clean = memory.value.trim()
        // Notice and navigation happen only when the write reports true; on false the page stays
        // open with the text unchanged.
        val ok = if (global) model.profile(model.data.profile.copy(globalMemory = clean)) else model.updateChat(id) { it.copy(memory = clean) }
        if (ok) {
            model.setNotice("Gedächtnis gespeichert")
            back()
        }
    })
    // The global page, or a chat id with no chat, stops here, so the automatic-memory controls
    // never render.
    if (global || chat == null) {
        Hint("Diese Angaben werden bei allen zukünftigen Unterhaltungen berücksichtigt.")
        return
    }
    HorizontalDivider()
    Row(verticalAlignment = Alignment.CenterVertically) {
        Text("Automatische Erinnerungen", Modifier.weight(1f))
        // Remembered per model and id so the callback is reused across recompositions; toggling
        // writes only autoMemory.
        Switch(chat.autoMemory, remember(model, id) { { enabled: Boolean -> model.updateChat(id) { it.copy(autoMemory = enabled) } } })
    }
    Hint("Nach jeweils sechs Nachrichten sammelt die lokale KI belegte Fakten mit Quellen. Ähnliche Fakten werden zusammengeführt. Mögliche Widersprüche bleiben zur Prüfung zurück und werden bis dahin nicht als KI-Kontext verwendet. Die Erkennung ist nicht fehlerfrei; du kannst jeden Eintrag korrigieren.")
    // Only the chat whose id matches model.remembering shows the spinner; any other chat gets the
    // refresh button.
    if (model.remembering == id) {
        Row(verticalAlignment = Alignment.Top, horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            CircularProgressIndicator(Modifier.size(18.dp), strokeWidth = 2.dp)
            Text("Erinnerungen werden erstellt …")
        }
    } else {
        // Only possible while nothing is being sent and the user has written at least once
        OutlinedButton(onClick = remember(model, id) { { model.rememberChat(id) } }, enabled = model.sending == null && chat.messages.any { it.role == "user" }) { Text("Jetzt aktualisieren") }
    }
    model.memoryError?.let { Hint(it) }
    if (chat.memories.isEmpty()) Hint("Noch keine automatischen Erinnerungen. Sie erscheinen im Laufe eurer Unterhaltung.")
    // Entries keep their list order, and MemoryEntry receives the index together with the shared
    // states.
    chat.memories.forEachIndexed { index, entry ->
        Surface(shape = RoundedCornerShape(16.dp), color = panel) {
            MemoryEntry(index, entry, model, id, go, editing, edited, removing, chat, back)
        }
    }
}
