/*
 * Supplies an Ok button lambda that sets model.error to null when pressed, with its label passed
 * through t.
 */
package de.jalvonix.cuddmi

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable

@Composable
private fun errorDismissButton(model: AppModel): @Composable () -> Unit =
    { TextButton({ model.error = null }) { Text(t("Ok")) } }
