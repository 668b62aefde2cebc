/*
 * The memory pages and the saved feedback. MemoriesScreen holds the text, editing, edited and
 * removing states that MemoriesScreenPage and its entries write, and shows the edit and remove
 * dialogs. MemoryDetailsScreen edits and removes single details of one memory with withDetail;
 * a memory without details left goes as a whole. FeedbackHistory lists the saved feedback.
 */
package de.jalvonix.cuddmi

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** An empty id shows the global memory of the profile, any other the memory of that chat. */
@Composable
fun MemoriesScreen(model: AppModel, id: String, go: (String) -> Unit, back: () -> Unit) {
    // isBlank, so an id of only spaces also counts as the global memory.
    val global = id.isBlank()
    // Null for the global memory or for an id without a chat; the memory text below then starts
    // empty.
    val chat = model.chat(id)
    // Keyed on id, so the text survives recreation and restarts from the stored memory when
    // another chat is shown.
    val memory = rememberSaveable(id) { mutableStateOf(if (global) model.data.profile.globalMemory else chat?.memory.orEmpty()) }
    // The entry whose edit dialog is open; null hides the dialog.
    val editing = remember { mutableStateOf<Memory?>(null) }
    // Text in the edit dialog; saveable, so typing survives recreation.
    val edited = rememberSaveable { mutableStateOf("") }
    // The entry waiting for the delete confirmation; null hides it.
    val removing = remember { mutableStateOf<Memory?>(null) }
    Page(if (global) "Globales Gedächtnis" else "Chat-Gedächtnis", back) {
        // The page gets every state holder, so its entries open the dialogs by writing editing,
        // edited or removing.
        MemoriesScreenPage(global, memory, model, id, back, chat, go, editing, edited, removing)
    }
    // The confirm button is built by MemoriesScreenButtonLambda and invoked here; input is cut to
    // 2,000 characters, so pasting 2,500 keeps the first 2,000.
    editing.value?.let { entry ->
        AlertDialog(
            onDismissRequest = { editing.value = null },
            confirmButton = { MemoriesScreenButtonLambda(model, id, entry, edited, editing)() },
            dismissButton = { TextButton({ editing.value = null }) { Text("Abbrechen") } },
            title = { Text("Erinnerung bearbeiten") },
            text = { Field(edited.value, { edited.value = it.take(2_000) }, "Erinnerung", minLines = 3) }
        )
    }
    // Dismissing sets removing back to null and hides the confirmation.
    removing.value?.let { entry ->
        Confirm("Erinnerung löschen?", "Die Erinnerung wird nicht mehr als KI-Kontext verwendet.", { removing.value = null }) {
            // On confirmation, every memory of the chat with the entry's id is dropped and the
            // others keep their order.
            model.updateChat(id) { c -> c.copy(memories = c.memories.filter { it.id != entry.id }) }
        }
    }
}

/**
 * Builds the entry with MemoriesScreenItem and invokes the returned composable at once.
 */
@Composable
fun MemoryEntry(index: Int, memory: Memory, model: AppModel, id: String, go: (String) -> Unit, editing: MutableState<Memory?>, edited: MutableState<String>, removing: MutableState<Memory?>, chat: Chat, back: () -> Unit) =
    MemoriesScreenItem(index, memory, model, id, go, editing, edited, removing, chat, back)()

@Composable
fun MemoryDetailsScreen(model: AppModel, chatId: String, memoryId: String, back: () -> Unit) {
    // Looked up on each recomposition, so an edited or removed memory shows at once; null if the
    // chat or memory is gone.
    val memory = model.chat(chatId)?.memories?.firstOrNull { it.id == memoryId }
    // Index of the detail being edited; -1 hides the dialog.
    val editing = remember { mutableStateOf(-1) }
    val text = remember { mutableStateOf("") }
    // Index of the detail waiting for removal; -1 hides the confirmation.
    val removing = remember { mutableStateOf(-1) }
    val feedback = remember { mutableStateOf(false) }
    // null removes the detail; a memory without details goes as a whole.
    fun change(index: Int, replacement: String?) = model.updateChat(chatId) { c ->
        c.copy(memories = c.memories.mapNotNull { m -> if (m.id != memoryId) m else m.withDetail(index, replacement).takeIf { it.text.isNotBlank() } })
    }
    // The lambda gets all state holders and is invoked with the page's scope as its receiver.
    Page("Auswertung", back) { MemoryDetailsScreenLambda(model, chatId, memory, editing, text, removing, feedback)(this) }
    // The dialog closes only when change reports success, so a failed update keeps the text for
    // another try.
    if (editing.value >= 0) AlertDialog(
        onDismissRequest = { editing.value = -1 },
        confirmButton = { TextButton({ if (change(editing.value, text.value)) editing.value = -1 }) { Text("Speichern") } },
        dismissButton = { TextButton({ editing.value = -1 }) { Text("Abbrechen") } },
        title = { Text("Detail bearbeiten") },
        text = { Field(text.value, { text.value = it.take(2_000) }, "Detail", minLines = 3) }
    )
    // Passing null removes the detail at that index; if the memory's text is then blank, change
    // drops the memory.
    if (removing.value >= 0) Confirm("Detail entfernen?", "Dieses Detail wird aus der Erinnerung gelöscht.", { removing.value = -1 }) { change(removing.value, null) }
    // The sheet's close callback clears the flag.
    if (feedback.value) FeedbackSheet(model, chatId, memoryId) { feedback.value = false }
}

/** All saved feedback, or with an id only that chat's. */
@Composable
fun FeedbackHistory(model: AppModel, id: String, back: () -> Unit) = Page("Gespeicherte Rückmeldungen", back) {
    // A blank id keeps every entry; any other id keeps only entries with that chatId.
    val entries = model.data.feedback.filter { id.isBlank() || it.chatId == id }
    // With no entries the loop below draws nothing, so only the empty state shows.
    if (entries.isEmpty()) EmptyState("Noch keine Rückmeldungen", "Rückmeldungen zu Nachrichten, Chats und Events erscheinen hier.")
    entries.forEach { entry ->
        val character = model.chat(entry.chatId)?.let { model.character(it.characterId) }?.name
        Surface(Modifier.fillMaxWidth(), RoundedCornerShape(14.dp), panel) {
            Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                // Reasons are joined by a middle dot, so A and B show as "A · B".
                Text(entry.reasons.joinToString(" · "), fontWeight = FontWeight.Bold)
                if (entry.details.isNotBlank()) Text(entry.details, fontSize = 14.sp)
                // The character's name if chat and character still exist, otherwise Event for a
                // messageId of event, otherwise Allgemein; the time follows in German
                // day.month.year order.
                Hint("${character ?: if (entry.messageId == "event") "Event" else "Allgemein"} · ${SimpleDateFormat("dd.MM.yyyy · HH:mm", Locale.GERMANY).format(Date(entry.time))}")
            }
        }
    }
}
