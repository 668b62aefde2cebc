/*
 * Saves an edited memory text. The button is enabled only while the shared edited text is
 * non-blank. A click rewrites the matching memory in the chat through the model, then clears the
 * shared editing state.
 */
package de.jalvonix.cuddmi

import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

class MemoriesScreenButtonLambda(
    private val model: AppModel,
    private val id: String,
    private val memory: Memory,
    private val edited: MutableState<String>,
    private val editing: MutableState<Memory?>
) {

    @Composable
    operator fun invoke() {
        // The handler is remembered per model, chat id and memory. It reads edited.value only when
        // clicked, so text typed later still reaches the saved text.
        val onClick = remember(model, id, memory) {
            {
                model.updateChat(id) {
                    it.copy(
                        memories = it.memories.map {
                            // Memories are matched by id, and every other memory passes through
                            // unchanged.
                            if (it.id == memory.id) {
                                // The text is trimmed, so "  Urlaub " is stored as "Urlaub", and
                                // both flags are reset to false.
                                it.copy(
                                    text = edited.value.trim(),
                                    automatic = false,
                                    needsReview = false
                                )
                            } else {
                                it
                            }
                        }
                    )
                }
                // This runs after updateChat returns and leaves no memory selected for editing.
                editing.value = null
            }
        }
        TextButton(
            onClick = onClick,
            enabled = edited.value.isNotBlank(),
            content = FeatureScreenLabels.save
        )
    }
}
