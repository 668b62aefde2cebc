/*
 * Builds a composable cancel button that leaves edit mode by clearing both the editing flag and
 * the selected message.
 */
package de.jalvonix.cuddmi

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
internal fun ChatScreenEditButton(
    editing: MutableState<Boolean>,
    selected: MutableState<Message?>,
): @Composable () -> Unit {
    return {
        // Both states are reset together, so no message stays selected once editing ends.
        TextButton(onClick = { editing.value = false; selected.value = null }) { Text("Abbrechen") }
    }
}
