/*
 * Renders one memory detail as a padded, full-width column, with its text above a row of two
 * buttons. The edit button copies this entry's index and text into the shared editing and text
 * states. The remove button writes the index into removing. The class keeps no state of its own
 * and only writes to the MutableStates it is given.
 */
package de.jalvonix.cuddmi

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

class MemoryDetailsItemLambda(
    private val detail: String,
    private val index: Int,
    private val editing: MutableState<Int>,
    private val text: MutableState<String>,
    private val removing: MutableState<Int>
) {

    @Composable
    operator fun invoke() {
        // spacedBy puts 10dp between the text and the button row, inside 16dp of padding on every
        // side.
        Column(Modifier.fillMaxWidth().padding(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            Text(detail, fontSize = 15.sp)
            Row(
                verticalAlignment = Alignment.Top, horizontalArrangement = Arrangement.Start
            ) {
                // The handler is keyed on index and detail, so a row that now shows another entry
                // gets a new handler and does not reuse the old values.
                val onEdit = remember(
                    index, detail
                ) {
                    { ->
                        editing.value = index
                        // Seeding text with the current wording lets the editor start from the
                        // existing detail instead of an empty field.
                        text.value = detail
                    }
                }
                TextButton(
                    onClick = onEdit,
                    content = FeatureScreenLabels.edit
                )
                // This only records the index in removing; nothing here deletes the detail.
                val onRemove = remember(index) {
                    { removing.value = index }
                }
                TextButton(
                    onClick = onRemove,
                    content = FeatureScreenLabels.remove
                )
            }
        }
    }
}
