/*
 * Shows the character at the given index of items as a CharacterCard. Clicking it records a
 * visit, then asks the model to start a chat for that id.
 */
package de.jalvonix.cuddmi

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable

class SearchGridItemContent(
    private val items: List<Character>,
    private val model: AppModel,
    private val go: (String) -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyGridItemScope, index: Int) {
        val item = items.get(index)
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
