/*
 * Fills a column with the details of one chat's memory. It first shows a hint that names the
 * chat's character. If memory is null it shows an empty-state message; otherwise it shows one
 * rounded panel per entry from details(memory), followed by a feedback button. Editing, removal
 * and feedback all work by writing to the MutableStates passed in, which each
 * MemoryDetailsItemLambda shares.
 */
package de.jalvonix.cuddmi

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.unit.dp

class MemoryDetailsScreenLambda(
    private val model: AppModel,
    private val chatId: String,
    private val memory: Memory?,
    private val editing: MutableState<Int>,
    private val text: MutableState<String>,
    private val removing: MutableState<Int>,
    private val feedback: MutableState<Boolean>
) {

    @Composable
    operator fun invoke(scope: ColumnScope) {
        val character: Character? =
            model.character(model.chat(chatId)?.characterId ?: "")
        val name: String = character?.name ?: "dein Charakter"
        Hint(
            "Was $name aus dieser Unterhaltung erinnert."
        )
        if (memory == null) {
            EmptyState(
                "Keine Details mehr",
                "Diese Erinnerung wurde entfernt oder durch eine neue Zusammenfassung ersetzt."
            )
        } else {
            // forEachIndexed passes each detail's position to its item, so the third detail
            // reports index 2.
            memory.details().forEachIndexed { index, detail ->
                Surface(
                    shape = RoundedCornerShape(16.dp),
                    color = panel,
                    content = { MemoryDetailsItemLambda(detail, index, editing, text, removing)() }
                )
            }
            // Because remember has no keys, one handler lasts across recompositions; it only sets
            // feedback to true.
            val onFeedback = remember { { feedback.value = true } }
            TextButton(
                onClick = onFeedback,
                content = FeatureScreenLabels.giveFeedback
            )
        }
    }
}
