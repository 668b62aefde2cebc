/*
 * Shows a button that starts a new chat with character and navigates to the returned chat.
 */
package de.jalvonix.cuddmi

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class ChatScreenNewChatButton(
    private val model: AppModel,
    private val character: Character,
    private val id: String,
    private val go: (String) -> Unit,
    private val newChat: MutableState<Boolean>,
    private val carryMemory: MutableState<Boolean>
) {
    /**
     * Clears newChat first, passes id for memory only when carryMemory is set, and navigates only
     * if startChat returns non-null.
     */
    private fun onClick() {
        newChat.value = false
        model.startChat(character.id, discard = true, carryMemory = if (carryMemory.value) id else "")
            ?.let { go("chat:$it") }
    }

    @Composable
    fun Content() {
        TextButton(
            { onClick() },
        ) {
            Text(
                "Neuer Kontakt",
            )
        }
    }
}
