/*
 * A text button labelled Abbrechen whose click sets newChat to false.
 */
package de.jalvonix.cuddmi

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class ChatScreenCancelButton(
    private val newChat: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke() {
        TextButton(
            onClick = { newChat.value = false },
            content = { Text("Abbrechen") },
        )
    }
}
