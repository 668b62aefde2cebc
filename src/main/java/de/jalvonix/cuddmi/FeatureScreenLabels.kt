/*
 * The labels of the memory buttons, shared by MemoriesScreenButtonLambda, MemoryDetailsScreenLambda
 * and MemoryDetailsItemLambda under the names those classes use.
 */
package de.jalvonix.cuddmi

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Suppress("ObjectPropertyName", "ClassName")
internal object `ComposableSingletons$FeatureScreensKt` {
    val `lambda$839740439`: @Composable RowScope.() -> Unit = { Text("Speichern") }
    val `lambda$1914035901`: @Composable RowScope.() -> Unit = { Text("Rückmeldung geben") }
    val `lambda$-1099374960`: @Composable RowScope.() -> Unit = { Text("Bearbeiten") }
    val `lambda$1182925895`: @Composable RowScope.() -> Unit = { Text("Entfernen") }
}
