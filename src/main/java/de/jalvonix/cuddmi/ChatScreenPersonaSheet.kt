/*
 * Builds the content of a sheet for choosing the persona of the chat given by id. Each choice
 * saves its result through model.updateChat and then closes the sheet by setting personas to
 * false. The persona list is read from model.data.personas, and the create button hands off to go.
 */
package de.jalvonix.cuddmi

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
internal fun ChatScreenPersonaSheet(
    model: AppModel,
    id: String,
    go: (String) -> Unit,
    personas: MutableState<Boolean>,
): @Composable ColumnScope.() -> Unit {
    return {
        Column(Modifier.padding(18.dp).verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            Text("Persona wählen", fontSize = 22.sp, fontWeight = FontWeight.Bold)
            // The chat is saved before the sheet closes, by copying it with personaId replaced.
            MenuRow("◎","Ohne Persona") { model.updateChat(id) { it.copy(personaId = "") }; personas.value = false }
            // Each card's callback captures its own p, so tapping a card stores that persona's id
            // in this chat.
            model.data.personas.forEach { p -> PersonaCard(p, { model.updateChat(id) { it.copy(personaId = p.id) }; personas.value = false }) }
            PrimaryButton("Persona erstellen", { personas.value = false; go("persona:") })
        }
    }
}
