/*
 * Returns a composable five-line field bound to the shared edit text, with every change written
 * straight back into that state.
 */
package de.jalvonix.cuddmi

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
internal fun ChatScreenEditField(
    editText: MutableState<String>,
): @Composable () -> Unit {
    return {
        Field(
            editText.value,
            // edited text is capped at 10,000 characters
            { editText.value = it.take(10_000) },
            "Nachricht",
            minLines = 5,
        )
    }
}
