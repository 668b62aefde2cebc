/*
 * Draws one row of a chat list for an index: the character's portrait, name, time of the last
 * update, a one-line preview of the last message and a marker when pinned. A tap moves an archived
 * chat out of the archive and then calls go with the chat's route. A long press stores the chat in
 * selectedState, which this row only writes.
 */
package de.jalvonix.cuddmi

import androidx.compose.foundation.background
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class ChatItemContent(
  private val items: List<Chat>,
  private val model: AppModel,
  private val archived: Boolean,
  private val go: (String) -> Unit,
  private val selectedState: MutableState<Chat?>
) : @Composable LazyItemScope.(Int) -> Unit {
  @Composable
  override fun invoke(scope: LazyItemScope, index: Int) {
    // The index must lie within items, or the lookup throws.
    val c = items[index]
    // Chats whose character is gone are not shown
    val char = model.character(c.characterId) ?: return
    Row(
      Modifier
        .fillMaxWidth()
        .background(if (c.pinned) panel.copy(alpha = 0.5f) else Color.Transparent)
        .combinedClickable(
          onLongClick = {
            selectedState.value = c
          }) {
          // Opening an archived chat brings it back out of the archive
          if (archived) model.updateChat(c.id) { it.copy(archived = false) }
          // The route is "chat:" plus the id, so id "7" gives "chat:7"; for archived chats the
          // update runs before this call.
          go("chat:${c.id}")
        }
        .padding(horizontal = 15.dp, vertical = 16.dp),
      verticalAlignment = Alignment.CenterVertically,
      horizontalArrangement = Arrangement.spacedBy(12.dp)
    ) {
      Portrait(char, Modifier
        .size(60.dp)
        .clip(CircleShape))
      Column(
        Modifier.weight(1f),
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalAlignment = Alignment.Start
      ) {
        // The name takes the free width and keeps to one line, so the time stays at the right end.
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
          Text(
            char.name,
            Modifier.weight(1f),
            fontWeight = FontWeight.Bold,
            fontSize = 16.sp,
            maxLines = 1
          )
          // c.updated is read as epoch milliseconds and shown as 24-hour hours and minutes only,
          // so a chat from another day shows no date.
          Text(
            SimpleDateFormat("HH:mm", Locale.GERMANY).format(Date(c.updated)),
            color = muted,
            fontSize = 12.sp
          )
        }
        // Newlines become spaces so the preview stays on one line; a chat with no messages shows
        // an empty line.
        Text(
          (c.messages.lastOrNull()?.text ?: "").replace("\n", " "),
          color = muted,
          fontSize = 14.sp,
          overflow = TextOverflow.Ellipsis,
          maxLines = 1
        )
      }
      if (c.pinned) Text("◆", color = peach, fontSize = 12.sp)
    }
  }
}
