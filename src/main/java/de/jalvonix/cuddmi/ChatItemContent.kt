/*
 * Draws one row of a chat list for an index: the character's portrait, name, time of the last
 * update, a one-line preview of the last message and a marker when pinned. A tap moves an archived
 * chat out of the archive and then calls go with the chat's route. A long press stores the chat in
 * selectedState, which this row only writes.
 */
package de.jalvonix.cuddmi

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.invisibleToUser
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontStyle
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
) {
  @Composable
  operator fun invoke(scope: LazyItemScope, index: Int) {
    // The index must lie within items, or the lookup throws.
    val chat = items[index]
    // Chats whose character is gone are not shown
    val character = model.character(chat.characterId) ?: return
    Row(
      Modifier
        .fillMaxWidth()
        .background(if (chat.pinned) panel.copy(alpha = 0.5f) else Color.Transparent)
        .combinedClickable(
          onLongClick = {
            selectedState.value = chat
          }) {
          // Opening an archived chat brings it back out of the archive
          if (archived) model.updateChat(chat.id) { it.copy(archived = false) }
          // The route is "chat:" plus the id, so id "7" gives "chat:7"; for archived chats the
          // update runs before this call.
          go("chat:${chat.id}")
        }
        .padding(horizontal = 15.dp, vertical = 16.dp),
      verticalAlignment = Alignment.CenterVertically,
      horizontalArrangement = Arrangement.spacedBy(12.dp)
    ) {
      Portrait(character, Modifier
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
            character.name,
            Modifier.weight(1f),
            fontWeight = FontWeight.Bold,
            fontSize = 16.sp,
            maxLines = 1
          )
          // chat.updated is read as epoch milliseconds and shown as 24-hour hours and minutes only,
          // so a chat from another day shows no date.
          Text(
            SimpleDateFormat("HH:mm", Locale.GERMANY).format(Date(chat.updated)),
            color = muted,
            fontSize = 12.sp
          )
        }
        // Newlines become spaces so the preview stays on one line; a chat with no messages shows
        // an empty line.
        Text(
          (chat.messages.lastOrNull()?.text ?: "").replace("\n", " "),
          color = muted,
          fontSize = 14.sp,
          overflow = TextOverflow.Ellipsis,
          maxLines = 1
        )
      }
      if (chat.pinned) Text("◆", color = peach, fontSize = 12.sp)
    }
  }
}

/*
 * Draws one chat message as an item of a lazy list: the class holds the message list, the model,
 * an id, the caller's edit state and callbacks, and its invoke extension on LazyItemScope is
 * called with an index to render that message. The role decides the side and width. A non-blank
 * giftId switches to a gift layout drawn over layered images, and other messages get an event look
 * when hasEventBubble matches their time. A long press writes the shared selected and editText
 * states, a photo tap hands the message to go, and a footer shows time, edit flag and reaction.
 */
/**
 * selected and editText belong to the caller; this class only writes them, and busy blocks those
 * writes.
 */
private class MessageItemContent(private val items: List<Message>, private val model: AppModel, private val id: String, private val busy: Boolean, private val selected: MutableState<Message?>, private val editText: MutableState<String>, private val go: (Message) -> Unit, private val character: Character) {
    @OptIn(ExperimentalComposeUiApi::class)
    @Composable operator fun LazyItemScope.invoke(index: Int) {
            val item = items[index]
            // Every role other than "user" is drawn on the character's side, aligned to the start.
            val user = item.role == "user"
            Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.Top, horizontalAlignment = if (user) Alignment.End else Alignment.Start) {
                // Here system means only that no gift is attached; only such messages can become
                // event bubbles.
                val system = item.giftId.isBlank()
                val gift = !system
                val event = system && model.data.hasEventBubble(id, item.time)
                // Priority runs gift, then event, then user, then the rest. A gift stays
                // transparent so its images show through, and a non-user plain message gets black
                // at 0.78 alpha.
                val background = if (gift) Color.Transparent else if (event) Color(0xED3D210E) else if (user) Color(0xDD4D4543) else Color.Black.copy(alpha = 0.78f)
                // then(eventBubble) follows clip and background, so the border is drawn on top of
                // the filled bubble.
                val eventBubble = if (event) Modifier.border(1.dp, peach, RoundedCornerShape(14.dp)).semantics { this.invisibleToUser() } else Modifier
                // A user bubble may take 82% of the row width and any other bubble 78%.
                val bubbleMaxWidth = if (user) 0.82f else 0.78f
                val maximumBubbleWidth = Modifier.fillMaxWidth(bubbleMaxWidth).clip(RoundedCornerShape(14.dp)).background(background).then(eventBubble)
                // combinedClickable is used only to get onLongClick; the tap handler is empty.
                Box(
                    maximumBubbleWidth
                        .combinedClickable(
                            onClick = { },
                            // a long press selects the message for editing
                            onLongClick = { if (!busy) { selected.value = item; editText.value = item.text } },
                        ),
                    contentAlignment = Alignment.TopStart,
                ) {
                    // matchParentSize lets the padded Column size the Box, and the two images
                    // stretch behind it: a side-specific background with a foreground at 0.35
                    // alpha on top.
                    if (gift) {
                        Image(
                            painterResource(if (user) R.drawable.bg_gift_message_user else R.drawable.bg_gift_message_ai),
                            null,
                            Modifier.matchParentSize(),
                            contentScale = ContentScale.FillBounds,
                        )
                        Image(
                            painterResource(R.drawable.fg_gift_message_ai),
                            null,
                            Modifier.matchParentSize(),
                            contentScale = ContentScale.FillBounds,
                            alpha = 0.35f,
                        )
                    }
                    Column(Modifier.padding(if (gift) 18.dp else 13.dp), verticalArrangement = Arrangement.spacedBy(10.dp), horizontalAlignment = Alignment.Start) {
                        if (gift) {
                            // If giftId matches no catalog entry, the whole gift header is skipped
                            // and only the text below can show.
                            giftsCatalog.firstOrNull { it.id == item.giftId }?.let { present ->
                                if (user) Text("Gesendet an ${character.name}", fontSize = 19.sp, fontWeight = FontWeight.Bold)
                                Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                                    GiftArt(present.id, Modifier.size(if (user) 70.dp else 48.dp))
                                    Text("${present.name} ×${item.giftQuantity}", color = Color(0xFFFFDDB0), fontSize = 14.sp, fontWeight = FontWeight.Bold)
                                }
                                // This extra line appears only on received gifts whose id is
                                // "heart".
                                if (!user && present.id == "heart") Text("Ein Blick in ${character.name}s verborgenste Gedanken …", color = Color(0xFFC2A787), fontStyle = FontStyle.Italic)
                            }
                        }
                        // Text is left out only for gifts the user sent. Plain messages and
                        // received gifts both show it.
                        if (!gift || !user) StoryText(item.text, user, gift)
                        // The photo fills the bubble width as a square.
                        if (item.imageId.isNotBlank()) LocalPhoto(model, item.imageId, Modifier.fillMaxWidth().aspectRatio(1f).clip(RoundedCornerShape(12.dp)).clickable { go(item) })
                        // Event bubbles end with a small "pumpkin" art pinned to the end edge.
                        if (event) GiftArt("pumpkin", Modifier.size(28.dp).align(Alignment.End))
                    }
                }
                Row(Modifier.padding(top = 4.dp), horizontalArrangement = Arrangement.spacedBy(7.dp), verticalAlignment = Alignment.Top) {
                    // item.time is read as epoch milliseconds and shown in 24-hour form, so a
                    // message at quarter past two in the afternoon reads 14:15.
                    Text(SimpleDateFormat("HH:mm", Locale.GERMANY).format(Date(item.time)), color = Color.LightGray, fontSize = 12.sp)
                    if (item.edited) Text("Bearbeitet", color = Color.LightGray, fontSize = 12.sp)
                    // Only the sign counts: reaction 3 shows ♥, -1 shows −, and 0 shows nothing.
                    if (item.reaction != 0) Text(if (item.reaction > 0) "♥" else "−", color = peach, fontSize = 12.sp)
                }
            }
        }
}

// A message bubble in the chat page, drawn by MessageItemContent; a photo opens "photo:<imageId>".
@Composable
fun LazyItemScope.MessageBubble(message: Message, character: Character, model: AppModel, id: String, busy: Boolean, go: (String) -> Unit, selected: MutableState<Message?>, editText: MutableState<String>) {
    MessageItemContent(listOf(message), model, id, busy, selected, editText, { go("photo:${it.imageId}") }, character).run { invoke(0) }
}

/*
 * The chat list: archived or not, pinned chats first and then the newest. A long press on a row
 * selects its chat, and the sheet offers what that selection is for: pin, archive or restore, and
 * the chat's options.
 */
@Composable
fun Chats(model: AppModel, go: (String) -> Unit, archived: Boolean = false, back: (() -> Unit)? = null) {
    val selected = remember { mutableStateOf<Chat?>(null) }
    val items = model.data.chats.filter { it.archived == archived }
        .sortedWith(compareByDescending<Chat> { it.pinned }.thenByDescending { it.updated })
    Column(Modifier.fillMaxSize()) {
        Header(if (archived) "Archiv" else "Chats", back) {
            if (!archived) TextButton({ go("archive") }) { Text("Archiv") }
        }
        if (items.isEmpty()) {
            EmptyState(
                if (archived) "Das Archiv ist leer" else "Noch keine Chats",
                if (archived) "Aus der Chatliste entfernte Chats erscheinen hier." else "Wähle einen Charakter und beginne eine Geschichte."
            )
        }
        LazyColumn(Modifier.fillMaxSize()) {
            items(items.size, ItemKeyAt({ it.id }, items), ItemContentTypeAt(NullContentType, items)) { index ->
                ChatItemContent(items, model, archived, go, selected)(this, index)
            }
        }
    }
    selected.value?.let { chat ->
        ModalBottomSheet({ selected.value = null }, containerColor = panel) {
            Column(Modifier.fillMaxWidth().padding(16.dp)) {
                Text(model.character(chat.characterId)?.name.orEmpty(), fontWeight = FontWeight.Bold, fontSize = 18.sp)
                TextButton({ model.togglePin(chat.id); selected.value = null }) { Text(if (chat.pinned) "Nicht mehr anheften" else "Anheften") }
                if (chat.archived) TextButton({ model.updateChat(chat.id) { it.copy(archived = false) }; selected.value = null }) { Text("Zurück in die Chatliste") }
                else TextButton({ model.removeChat(chat.id); selected.value = null }) { Text("Aus Chatliste entfernen") }
                TextButton({ selected.value = null; go("chatoptions:${chat.id}") }) { Text("Chat-Einstellungen") }
            }
        }
    }
}
