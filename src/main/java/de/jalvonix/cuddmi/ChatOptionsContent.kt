/*
 * Renders a chat's options page. It shows a header with the character's portrait, name and
 * relationship label, then a column of menu rows. Each row either navigates by passing a route
 * string to go, launches the export file picker, or changes the AppModel directly. Callers build
 * it with one chat's id and its matching Character and Chat, then invoke it inside a column.
 */
package de.jalvonix.cuddmi

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * The id is placed in route strings such as "memory:$id" and "feedbacks:$id", and it is also
 * passed to togglePin and removeChat, so it should be the key of chat.
 */
internal class ChatOptionsContent(
    private val go: (String) -> Unit,
    private val id: String,
    private val exporter: ManagedActivityResultLauncher<String, Uri?>,
    private val character: Character,
    private val chat: Chat,
    private val model: AppModel,
) {
    @Composable
    operator fun invoke(
        page: ColumnScope,
    ) {
        run {
            Row(horizontalArrangement = Arrangement.spacedBy(16.dp), verticalAlignment = Alignment.CenterVertically) {
                Portrait(character, Modifier.size(72.dp).clip(CircleShape))
                Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                    Text(character.name, fontSize = 24.sp, fontWeight = FontWeight.Bold)
                    // The label comes from the points stored in model.data under the character's
                    // id, not from the Chat object.
                    Text(relationship(model.data.pointsFor(character.id)), color = peach)
                }
            }
        }
        MenuRow("◎", "Personas verwalten", onClick = { go("personas") })
        MenuRow("◇", "Chat-Gedächtnis", icon = R.drawable.icon_chat_memory, onClick = { go("memory:$id") })
        MenuRow("◇", "Globales Gedächtnis", icon = R.drawable.icon_global_memory, onClick = { go("global") })
        // The suggested file name uses the lowercased character name, so "Mia" gives
        // "cuddmi-mia.txt".
        MenuRow(
            "↗", "Unterhaltung exportieren",
            subtitle = "Speichere eine Textdatei an einem Ort deiner Wahl",
            onClick = { exporter.launch("cuddmi-${character.name.lowercase()}.txt") },
        )
        // The label is read from chat.pinned when the page is composed, and it flips only when a
        // new chat value arrives.
        MenuRow("◆", if (chat.pinned) "Nicht mehr anheften" else "Anheften", onClick = { model.togglePin(id) })
        // removeChat runs before go, so the chat is already gone from the model when the "chats"
        // route opens.
        MenuRow(
            "−", "Aus Chatliste entfernen",
            subtitle = "Der Verlauf bleibt im Archiv erhalten",
            onClick = { model.removeChat(id); go("chats") },
        )
        MenuRow("⚙", "Lokale KI konfigurieren", onClick = { go("provider") })
        MenuRow("☷", "Gespeicherte Rückmeldungen", onClick = { go("feedbacks:$id") })
    }
}
