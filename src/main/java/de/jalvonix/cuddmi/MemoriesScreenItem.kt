/*
 * Renders one memory of a chat as a card with a numbered heading, a status badge, its text and
 * action buttons. The card keeps no state of its own. Edit and delete requests go into
 * MutableState holders supplied by the caller, while finishing a review goes straight to
 * model.updateChat for the chat with this id. Navigation leaves through go with a detail route, or
 * through setJumpToMessage and then back.
 */
package de.jalvonix.cuddmi

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

internal class MemoriesScreenItem(
    val index: Int, val memory: Memory,
    val model: AppModel, val id: String, val go: (String) -> Unit,
    val editing: MutableState<Memory?>,
    val edited: MutableState<String>,
    val removing: MutableState<Memory?>,
    val chat: Chat,
    val back: () -> Unit
) {
    @Composable
    operator fun invoke() {
        Column(
            modifier = Modifier
                .padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
            horizontalAlignment = Alignment.Start
        ) {
            // index is zero-based, so index 0 shows as the first memory.
            Text("Erinnerung ${index + 1}", fontWeight = FontWeight.Bold)
            // needsReview wins over automatic, so a memory with both flags set shows the review
            // warning.
            Badge(
                if (memory.needsReview) "BITTE PRÜFEN · MÖGLICHER WIDERSPRUCH"
                else if (memory.automatic) "KI-Fakt · " + memory.subject
                else "Bearbeitet · " + memory.subject
            )
            if (memory.needsReview) {
                TextButton({
                    // Clears both flags only on the memory with a matching id, so afterwards it
                    // shows the "Bearbeitet" badge.
                    model.updateChat(
                        id,
                        { c ->
                            c.copy(memories = c.memories.map { m ->
                                if (m.id == memory.id) m.copy(
                                    needsReview = false,
                                    automatic = false
                                ) else m
                            })
                        })
                }) { Text("Prüfung abschließen") }
            }
            Text(memory.text, fontSize = 14.sp)
            // With chat id c1 and memory id m7 the route is memorydetail:c1/m7.
            TextButton({ go("memorydetail:$id/" + memory.id) }) { Text("Auswertung ansehen") }
            Row(verticalAlignment = Alignment.Top) {
                TextButton({
                    // edited is seeded with the current text.
                    editing.value = memory
                    edited.value = memory.text
                }) { Text("Bearbeiten") }
                // This only records the memory in removing; nothing is deleted here.
                TextButton({ removing.value = memory }) {
                    Text("Löschen")
                }
            }
            // Latest source message that still exists in the chat
            memory.sourceIds.lastOrNull { sid -> chat.messages.any { it.id == sid } }
                ?.let { sid ->
                    TextButton({
                        // The jump target is set before back(), so it is in place when the chat
                        // appears.
                        model.setJumpToMessage(sid); back()
                    }) { Text("Nachricht im Chat anzeigen") }
                }
        }
    }
}
