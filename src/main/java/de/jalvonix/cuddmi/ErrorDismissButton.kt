/*
 * Supplies an Ok button lambda that sets model.error to null when pressed, with its label passed
 * through t, which gives the German text back unchanged.
 */
package de.jalvonix.cuddmi

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable

@Composable
internal fun errorDismissButton(model: AppModel): @Composable () -> Unit =
    { TextButton({ model.error = null }) { Text(t("Ok")) } }

// The app speaks German only (see the language dialog in the settings); t marks a text shown as is.
internal fun t(text: String) = text
