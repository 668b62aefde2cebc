/*
 * Draws one search-result row for the character at the given index in items, showing its name as
 * full-width text. Tapping the row hands the model, the keyboard controller, the shared query and
 * searched states, and the character's name to submitSearch. The two MutableState objects are
 * passed on as they are, so submitSearch can update state that the caller also reads.
 */
package de.jalvonix.cuddmi

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.SoftwareKeyboardController
import androidx.compose.ui.unit.dp

class SearchItemContent(
    private val items: List<Character>,
    private val query: MutableState<String>,
    private val searched: MutableState<Boolean>,
    private val model: AppModel,
    private val controller: SoftwareKeyboardController?,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // An index outside items throws IndexOutOfBoundsException.
        val item = items.get(index)
        Text(
            text = item.name,
            modifier = Modifier
                .fillMaxWidth()
                .clickable {
                    submitSearch(
                        model, controller, query, searched, item.name
                    )
                }
                .padding(20.dp)
        )
    }
}
