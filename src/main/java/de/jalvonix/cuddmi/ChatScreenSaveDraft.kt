/*
 * Waits 500 ms, then saves the draft text under id; reading draft.value after the delay persists
 * the newest edit.
 */
package de.jalvonix.cuddmi

import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.input.TextFieldValue
import kotlinx.coroutines.delay

internal suspend fun chatScreenSaveDraft(
    model: AppModel,
    id: String,
    draft: MutableState<TextFieldValue>,
) {
    // Debounce before persisting the draft text.
    delay(500)
    model.saveDraft(id, draft.value.text)
}
