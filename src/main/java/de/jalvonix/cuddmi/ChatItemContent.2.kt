/*
 * Draws one chat message as an item of a lazy list: the class holds the message list, the model,
 * an id, the caller's edit state and callbacks, and its invoke extension on LazyItemScope is
 * called with an index to render that message. The role decides the side and width. A non-blank
 * giftId switches to a gift layout drawn over layered images, and other messages get an event look
 * when hasEventBubble matches their time. A long press writes the shared selected and editText
 * states, a photo tap hands the message to go, and a footer shows time, edit flag and reaction.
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
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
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
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * selected and editText belong to the caller; this class only writes them, and busy blocks those
 * writes.
 */
private class ChatItemContent(private val items: List<Message>, private val model: AppModel, private val id: String, private val busy: Boolean, private val selected: MutableState<Message?>, private val editText: MutableState<String>, private val go: (Message) -> Unit, private val character: Character) {
    @OptIn(ExperimentalComposeUiApi::class)
    @Composable private operator fun LazyItemScope.invoke(index: Int) {
            val item = items[index]
            // Every role other than "user" is drawn on the character's side, aligned to the start.
            val user = item.role == "user"
            Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.Top, horizontalAlignment = if (user) Alignment.End else Alignment.Start) {
                // Here system means only that no gift is attached; only such messages can become
                // event bubbles.
                val system = item.giftId.isBlank()
                val gift = !system
                val event = system && hasEventBubble(model.data, id, item.time)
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
