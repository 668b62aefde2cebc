/*
 * The labels of the memory buttons, shared by MemoriesScreenButtonLambda, MemoryDetailsScreenLambda
 * and MemoryDetailsItemLambda.
 */
package de.jalvonix.cuddmi

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal object FeatureScreenLabels {
    val save: @Composable RowScope.() -> Unit = { Text("Speichern") }
    val giveFeedback: @Composable RowScope.() -> Unit = { Text("Rückmeldung geben") }
    val edit: @Composable RowScope.() -> Unit = { Text("Bearbeiten") }
    val remove: @Composable RowScope.() -> Unit = { Text("Entfernen") }
}
