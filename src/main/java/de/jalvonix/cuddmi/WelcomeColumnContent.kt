/*
 * Shows a scrollable onboarding form whose name and gender fields edit state owned by the caller.
 * Confirming copies both values into the model's existing profile; restore leads to the backup page.
 */
package de.jalvonix.cuddmi

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable

internal fun WelcomeColumnContent(name: MutableState<String>, gender: MutableState<String>, model: AppModel, restore: () -> Unit) {

    // Keyboard and navigation-bar insets are padded before scrolling, so the lower fields and
    // button can be scrolled into view above them.
    Column(Modifier.imePadding().navigationBarsPadding().verticalScroll(rememberScrollState()).padding(22.dp), verticalArrangement = Arrangement.spacedBy(16.dp)) {

        Text("Willkommen bei Cuddmi", fontSize=26.sp, fontWeight=FontWeight.Bold)

        Text("Lass uns dich etwas kennenlernen, damit du passende Charaktere entdecken kannst.", color=muted)

        // Name input is capped at 50 characters
        Field(name.value, { name.value = it.take(50) }, "Dein Name")

        Text("Welches Charaktergeschlecht interessiert dich?", fontWeight=FontWeight.Bold)

        // The chosen label string is written straight into the gender state, which the button's
        // enabled check reads.
        ChoiceRow(listOf("Male", "Female", "Non-binary", "All"), gender.value) { gender.value = it }

        Text("Du kannst den Filter später jederzeit ändern.", color=muted, fontSize=12.sp)

        // The name is trimmed on save, so "  Anna " is stored as "Anna". Language is always set to
        // "Deutsch", and copy keeps the other profile fields. A name of only spaces keeps the
        // button disabled.
        PrimaryButton("Cuddmi betreten", { model.profile(model.data.profile.copy(name = name.value.trim(), language = "Deutsch", interestedIn = gender.value)) }, enabled = name.value.isNotBlank() && gender.value.isNotBlank())

        // A new install can take over an encrypted backup before any profile exists.
        TextButton(restore) { Text("Sicherung wiederherstellen") }

    }

}
