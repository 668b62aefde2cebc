/*
 * Shows the character at index p1 of params as a CharacterCard. Clicking it records a visit, then
 * asks the model to start a chat for that id.
 */
package de.jalvonix.cuddmi

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable

class SearchGridItemContent(
    private val params: List<Character>,
    private val model: AppModel,
    private val go: (String) -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyGridItemScope, p1: Int) {
        val item = params.get(p1)
        CharacterCard(
            character = item,
            onClick = {
                model.visit(item.id)
                val chatId = model.startChat(item.id)
                if (chatId != null) go("chat:$chatId")
            }
        )
    }
}
