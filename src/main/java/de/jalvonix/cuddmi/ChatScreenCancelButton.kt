/*
 * A text button whose click sets newChat to false; its content lambda is empty, so it shows no
 * label.
 */
package de.jalvonix.cuddmi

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
            content = {},
        )
    }
}
