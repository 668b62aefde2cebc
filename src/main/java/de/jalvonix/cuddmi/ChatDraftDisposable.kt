/*
 * Saves a chat's draft text when the enclosing DisposableEffect leaves composition or restarts.
 */
package de.jalvonix.cuddmi

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.input.TextFieldValue

// Saves the current draft text of the chat when the effect is disposed.
class ChatDraftDisposable(
    private val model: AppModel,
    private val id: String,
    private val draft: MutableState<TextFieldValue>
) : DisposableEffectResult {
    override fun dispose() {
        // State is read at dispose time, so the latest text is saved, without selection.
        model.saveDraft(id, draft.value.text)
    }
}
