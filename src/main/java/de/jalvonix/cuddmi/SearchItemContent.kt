/*
 * Draws one search-result row for the character at index p1 in params, showing its name as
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
    private val params: List<Character>,
    private val query: MutableState<String>,
    private val searched: MutableState<Boolean>,
    private val model: AppModel,
    private val controller: SoftwareKeyboardController?,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, p1: Int) {
        // An index outside params throws IndexOutOfBoundsException.
        val item = params.get(p1)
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
