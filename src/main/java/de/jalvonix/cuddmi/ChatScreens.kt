/*
 * Renders a chat in Compose: story paragraphs styled by their leading markers, the full chat
 * screen with header, message list, live reply, composer and dialogs, and a chat settings page
 * with text export. Chat, character and send state come from AppModel and flow into a LazyColumn,
 * while user actions go back through model calls such as send, editMessage, deleteMessage,
 * backtrack and clearChat. The draft is held in saveable state keyed by chat id and written back
 * to the model after a typing pause and again on dispose. Dialogs are driven by local boolean
 * flags, and a selected message stays set while its follow-up dialog is open.
 */
package de.jalvonix.cuddmi

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowUpward
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilledIconButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.SuggestionChip
import androidx.compose.material3.SuggestionChipDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.delay

/**
 * Splits the text on blank lines, drops blank paragraphs and styles each one by its first
 * characters. For example "*lächelt*" is drawn italic as "lächelt", and "**Hallo**" is drawn as
 * "Hallo" in medium weight. With dark set, the warm palette is used; otherwise emphasis is grey
 * unless inverted, and everything else is white.
 */
@Composable fun StoryText(text: String, inverted: Boolean = false, dark: Boolean = false) { Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
    text.split("\n\n").filter { it.isNotBlank() }.forEach {
        // A dialog paragraph also starts with one star, so "**" has to be excluded here, or dialog
        // would be drawn as italic action text.
        val emphasis = it.startsWith("*") && !it.startsWith("**")
        val speech = it.startsWith("**") || it.startsWith("„") || it.startsWith("\"")
        // trim removes stars only at both ends, so any stars inside the paragraph stay visible.
        val body = it.trim('*')
        Text(body, color = if (dark) Color(if (emphasis) 0xFFC2A787 else 0xFFFFE2B7) else if (emphasis && !inverted) Color(0xFFB5B0B5) else Color.White, fontSize = 16.sp, lineHeight = 24.sp, fontStyle = if (emphasis) FontStyle.Italic else FontStyle.Normal, fontWeight = if (speech) FontWeight.Medium else FontWeight.Normal)
    }
} }

@OptIn(ExperimentalMaterial3Api::class)
@Composable fun ChatScreen(model: AppModel, id: String, go: (String)->Unit, back: ()->Unit) {
    // If the chat or its character cannot be found, nothing is drawn at all.
    val chat = model.chat(id) ?: return
    val character = model.character(chat.characterId) ?: return
    // Keying on id resets the draft to the stored chat.draft whenever another chat is shown, and
    // the saver keeps both text and selection across configuration changes.
    val draftState = rememberSaveable(id, stateSaver = TextFieldValue.Saver) { mutableStateOf(TextFieldValue(chat.draft)) }; var draft by draftState
    // Each change to draft.text cancels and restarts this effect, so saveDraft runs only after 500
    // ms without typing.
    LaunchedEffect(id, draft.text) { chatScreenSaveDraft(model, id, draftState) }
    // Saves the latest text when the screen leaves or the id changes, which covers edits made
    // inside the debounce window.
    DisposableEffect(id) { ChatDraftDisposable(model, id, draftState) }
    val text = draft.text
    var formatBar by remember { mutableStateOf(false) }; val focus = remember { FocusRequester() }
    val selectedState = remember { mutableStateOf<Message?>(null) }; var selected by selectedState; val editTextState = remember { mutableStateOf("") }; var editText by editTextState
    val editOpenState = remember { mutableStateOf(false) }; var editOpen by editOpenState; var deleteOpen by remember { mutableStateOf(false) }
    val giftOpenState = remember { mutableStateOf(false) }; var giftOpen by giftOpenState; val giftCategory = remember { mutableStateOf<String?>("heart") }; val cameraInfo = remember { mutableStateOf(false) }
    var chatMenu by remember { mutableStateOf(false) }; var modelOpen by remember { mutableStateOf(false) }; var replyModeOpen by remember { mutableStateOf(false) }
    var clearOpen by remember { mutableStateOf(false) }; val newChatOpen = remember { mutableStateOf(false) }; val newChatOption = remember { mutableStateOf(false) }
    val personas = remember { mutableStateOf(false) }; val inputFocused = remember { mutableStateOf(false) }
    var relationshipOpen by remember { mutableStateOf(false) }; var feedbackKind by remember { mutableStateOf<String?>(null) }; var backtrackOpen by remember { mutableStateOf(false) }
    // sending is true while any chat is sending, not just this one, so send and gift stay disabled
    // meanwhile; checks against id narrow it to this chat.
    val listState = rememberLazyListState(); val clipboard = LocalClipboardManager.current; val sending = model.sending != null
    // Above a font scale of 1.3, the header avatar, the level chip and the format toggle are
    // hidden to save width, and the level moves to the row below.
    val compact = LocalDensity.current.fontScale > 1.3f
    // Scrolls to the last item when the message count or send state changes, but not while a reply
    // is pending with no streamed text yet. The 80 ms delay lets new items lay out first, so
    // totalItemsCount includes them; an empty list gives target -1 and is skipped.
    LaunchedEffect(chat.messages.size, model.sending) { if (model.sending == null || model.streamedText.isNotBlank()) { delay(80); val target = listState.layoutInfo.totalItemsCount - 1; if (target >= 0) listState.animateScrollToItem(target) } }
    LaunchedEffect(model.jumpToMessage) {
        // jumpToMessage is cleared only after a successful scroll; if the id is not in this chat,
        // it stays set.
        val target = model.jumpToMessage ?: return@LaunchedEffect
        delay(120)
        // +1 skips the header item above the messages
        val targetIndex = chat.messages.indexOfFirst { it.id == target }.takeIf { it >= 0 }?.plus(1) ?: return@LaunchedEffect
        listState.animateScrollToItem(targetIndex)
        model.jumpToMessage = null
    }

    // Wraps the current selection (or cursor position) in the given marker, starting a new paragraph if needed
    fun insertFormat(marker: String) {
        // Example: in "Hallo" with the cursor at 5 and marker "*", the gap is "\n\n", so the text
        // becomes "Hallo\n\n**" with the cursor at 8, between the stars. If "Hi" is selected at
        // 0..2 in "Hi", the text becomes "*Hi*" with the cursor at 3, before the closing star.
        val start = draft.selection.min; val end = draft.selection.max
        val before = text.take(start); val inner = text.substring(start, end)
        // A marker only counts at the start of a paragraph in StoryText, which splits on "\n\n".
        // The gap therefore completes a blank line before the marker, and adds nothing at the
        // start of the text or after one that already exists.
        val gap = if (before.isNotEmpty()) { if (before.endsWith("\n\n")) "" else if (before.endsWith("\n")) "\n" else "\n\n" } else ""
        val replacement = gap + marker + inner + marker
        // Uses the same 10000-character cap as the text field; if the result would be longer, the
        // draft is left unchanged.
        if (text.length - (end - start) + replacement.length <= 10000) {
            draft = TextFieldValue(before + replacement + text.drop(end), TextRange(start + gap.length + marker.length + inner.length))
            focus.requestFocus()
        }
    }

    // Layers a full-screen portrait, then a 22% black scrim, then the content column; imePadding
    // keeps the composer above the keyboard.
    Box(Modifier.fillMaxSize()) {
        Portrait(character, Modifier.fillMaxSize())
        Box(Modifier.fillMaxSize().background(Color.Black.copy(alpha = .22f)))
        Column(Modifier.fillMaxSize().imePadding()) {
            Row(Modifier.fillMaxWidth().padding(9.dp), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                RoundIcon("Zurück", R.drawable.icon_chat_back, onClick = back)
                if (!compact) Portrait(character, Modifier.size(38.dp).clip(RoundedCornerShape(10.dp)).clickable { go("role:${character.id}") })
                Column(Modifier.weight(1f).clickable { go("role:${character.id}") }) { Text(character.name, fontWeight = FontWeight.Bold, fontSize = 16.sp, maxLines = if (compact) 2 else 1) }
                // The level comes from the character's points via relationshipLevel; heightIn
                // gives the chip a 48 dp touch height, and tapping it opens the relationship
                // sheet.
                if (!compact) { Text("Lv${relationshipLevel(model.data.pointsFor(character.id))}", color = Color(0xFFAFD7A3), fontSize = 12.sp, modifier = Modifier.heightIn(min = 48.dp).clip(RoundedCornerShape(14.dp)).background(Color(0xAA254E25)).clickable { relationshipOpen = true }.padding(7.dp).semantics { contentDescription = "Beziehungslevel" }) }
                RoundIcon("Antwortmodus", symbol = "✧", onClick = { replyModeOpen = true })
                Box {
                    RoundIcon("Chatmenü", R.drawable.icon_more_with_background, onClick = { chatMenu = true })
                    DropdownMenu(chatMenu, { chatMenu = false }) {
                        DropdownMenuItem({ Text("Chat-Einstellungen") }, { chatMenu = false; go("chatoptions:$id") })
                        DropdownMenuItem({ Text("Neuer Chat") }, { chatMenu = false; newChatOpen.value = true })
                        DropdownMenuItem({ Text("Persona wählen") }, { chatMenu = false; personas.value = true })
                        DropdownMenuItem({ Text("Chatverlauf löschen") }, { chatMenu = false; clearOpen = true })
                        DropdownMenuItem({ Text("Feedback") }, { chatMenu = false; feedbackKind = "chat" })
                    }
                }
            }
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End) {
                if (compact) TextButton({ relationshipOpen = true }, Modifier.semantics { contentDescription = "Beziehungslevel" }) { Text("Lv${relationshipLevel(model.data.pointsFor(character.id))}") }
                TextButton(onClick = { go("event") }, Modifier.weight(1f), colors = ButtonDefaults.textButtonColors(containerColor = Color(0xAA25152C))) { Text("Ereignis × ${(model.data.archivedEvents + model.data.event).size}") }
            }
            // Items are ordered: header, messages, typing indicator, streamed text, stop notice,
            // pending notice, pending photo, footer. The jump index depends on the header staying
            // first.
            LazyColumn(Modifier.weight(1f).fillMaxWidth(), state = listState, contentPadding = PaddingValues(10.dp), verticalArrangement = Arrangement.spacedBy(20.dp)) {
                item { Column(Modifier.fillMaxWidth().padding(top = 28.dp), horizontalAlignment = Alignment.CenterHorizontally) { Portrait(character, Modifier.size(92.dp).clip(RoundedCornerShape(22.dp))); Text(character.name, fontWeight = FontWeight.Bold, fontSize = 24.sp) } }
                // Messages are keyed by id, and selecting one also seeds editText with its current
                // text for the edit dialog.
                items(chat.messages, key = { it.id }) { m -> MessageBubble(m, character, model, id, sending, go, selectedState, editTextState) }
                if (model.sending == id) item { DeferredTyping(chat, character) }
                // While this chat is sending, the live streamedText is shown; otherwise the stored
                // partial from chat.request is shown, so an unfinished reply stays visible.
                val streaming = if (model.sending == id) model.streamedText else chat.request?.partial ?: ""
                if (streaming.isNotBlank()) item { StreamingText(streaming) }
                if (model.sending == id && chat.request != null) item { StoppedResponseNotice(model) }
                // The pending notice appears after a failure, with an open request or a pending
                // gift, but only while no chat at all is sending.
                if ((model.failedChat == id || chat.request != null || chat.pendingGift.isNotBlank()) && !sending) item { PendingNotice(model, id, chat) }
                if (chat.pendingPhoto.isNotBlank()) item { PendingPhotoCard(model, id) }
                item { ChatFooter(model, id, sending, chat) { feedbackKind = it } }
            }
            // Suggestions are shown only when they belong to this chat; tapping one replaces the
            // whole draft and puts the cursor at its end.
            if (model.suggestionsChat == id && model.suggestions.isNotEmpty()) Row(Modifier.horizontalScroll(rememberScrollState()).padding(horizontal = 10.dp), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                model.suggestions.forEach { suggestion ->
                    SuggestionChip(onClick = { draft = TextFieldValue(suggestion, TextRange(suggestion.length)) }, label = { Text(suggestion) }, modifier = Modifier.widthIn(max = 240.dp), colors = SuggestionChipDefaults.suggestionChipColors(containerColor = panel))
                }
            }
            Row(Modifier.fillMaxWidth().padding(horizontal = 10.dp), horizontalArrangement = Arrangement.End) {
                TextButton({ modelOpen = true }, colors = ButtonDefaults.textButtonColors(containerColor = Color.Black.copy(alpha = .5f))) { Text(model.modelName(chat)) }
            }
            if (formatBar) Row(Modifier.padding(horizontal = 10.dp), horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                SuggestionChip({ insertFormat("*") }, { Text("Handlung", fontStyle = FontStyle.Italic) }, Modifier.semantics { contentDescription = "Handlung einfügen" })
                SuggestionChip({ insertFormat("**") }, { Text("Dialog", fontWeight = FontWeight.Bold) }, Modifier.semantics { contentDescription = "Dialog einfügen" })
            }
            Row(Modifier.fillMaxWidth().padding(10.dp), verticalAlignment = Alignment.Bottom, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                Surface(Modifier.weight(1f), RoundedCornerShape(24.dp), Color(0xDD514D4C)) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        // The field, inspire and the camera and heart gift buttons; gifts open the
                        // picker at the chosen category, or the demo lock below.
                        Box(Modifier.weight(1f)) { ChatScreenContent(focus, draftState, inputFocused, text, model, id, sending, compact, giftCategory, giftOpenState, cameraInfo).Content() }
                        if (!compact) IconButton({ formatBar = !formatBar }) { Text("✎") }
                    }
                }
                // The draft is cleared only if model.sending equals this id right after send
                // returns, so text that was not sent stays in the field.
                FilledIconButton(onClick = { model.send(id, text); if (model.sending == id) draft = TextFieldValue("") }, Modifier.size(48.dp).semantics { contentDescription = "Senden" }, enabled = text.isNotBlank() && !sending) { ArrowUp("Senden") }
            }
            // The status line reflects demo mode first, then whether the configured endpoint is
            // local by AiClient's check.
            Text(if (model.data.profile.demo) "Offline-Demo · vorgefertigte Antworten" else if (AiClient.isLocalEndpoint(model.data.profile.endpoint)) "Lokale KI · auf deinem PC" else "Lokale KI · Einstellungen prüfen", Modifier.align(Alignment.CenterHorizontally).padding(bottom = 4.dp), color = Color.LightGray, fontSize = 12.sp)
        }
    }
    if (clearOpen) Confirm("Chatverlauf löschen?", "Alle Nachrichten und das Chat-Gedächtnis dieses Chats werden gelöscht.", { clearOpen = false }, { model.clearChat(id) })
    // The new chat's id is put into the route; the checkbox decides whether this chat's memory is
    // carried over.
    if (newChatOpen.value) AlertDialog({ newChatOpen.value = false }, confirmButton = { ChatScreenNewChatButton(model, character, id, go, newChatOpen, newChatOption).Content() }, dismissButton = { ChatScreenCancelButton(newChatOpen)() }, title = { Text("Neuer Chat") }, text = { Row(verticalAlignment = Alignment.CenterVertically) { Checkbox(newChatOption.value, { newChatOption.value = it }); Text("Gedächtnis aus „${chat.title}“ übernehmen") } })
    if (relationshipOpen) RelationshipSheet(model.data.pointsFor(character.id), { relationshipOpen = false })
    feedbackKind?.let { kind -> FeedbackSheet(model, id, kind) { feedbackKind = null } }
    val message = selected
    if (message != null) {
        // The action sheet hides while an edit, delete or backtrack dialog is open, but selected
        // stays set so the dialog still has its message; every dialog exit clears it.
        if (!editOpen && !deleteOpen && !backtrackOpen) ModalBottomSheet({ selected = null }, containerColor = panel) {
            Column(Modifier.fillMaxWidth().navigationBarsPadding().padding(16.dp)) {
                TextButton({ clipboard.setText(AnnotatedString(message.text)); selected = null }) { Text("Kopieren") }
                TextButton({ editOpen = true }) { Text("Bearbeiten") }
                TextButton({ backtrackOpen = true }) { Text("Zu dieser Nachricht zurückgehen") }
                TextButton({ deleteOpen = true }) { Text("Löschen") }
                TextButton({ feedbackKind = message.id; selected = null }) { Text("Feedback") }
            }
        }
        // Saving passes the edited text unchanged to model.editMessage; both confirm and cancel
        // close the dialog and clear the selection.
        if (editOpen) AlertDialog({ editOpen = false; selected = null }, confirmButton = { TextButton({ model.editMessage(id, message.id, editText); editOpen = false; selected = null }) { Text("Speichern") } }, dismissButton = ChatScreenEditButton(editOpenState, selectedState), title = { Text("Nachricht bearbeiten") }, text = ChatScreenEditField(editTextState))
        if (deleteOpen) Confirm("Nachricht löschen?", "Die Nachricht wird aus dem Verlauf und dem zukünftigen KI-Kontext entfernt.", { deleteOpen = false; selected = null }, { model.deleteMessage(id, message.id) })
        if (backtrackOpen) Confirm("Zu dieser Nachricht zurückgehen?", "Alle späteren Nachrichten und daraus erstellte Erinnerungen werden endgültig gelöscht. Bereits verbrauchte Nova werden nicht erstattet.", { backtrackOpen = false; selected = null }, { model.backtrack(id, message.id) })
    }
    if (modelOpen) ModalBottomSheet({ modelOpen = false }, containerColor = panel) { ChatModelPanel(model, id, go) { modelOpen = false } }
    // Passing true skips the partially expanded state, so the reply mode sheet opens at full
    // height.
    if (replyModeOpen) ModalBottomSheet({ replyModeOpen = false }, sheetState = rememberModalBottomSheetState(true), containerColor = panel) { ReplyModePanel(model, id, chat) { replyModeOpen = false } }
    // In demo mode, the lock dialog opens instead of the picker.
    if (giftOpen && !model.data.profile.demo) GiftPicker(model, chat, { giftOpen = false }, go, giftCategory.value ?: "heart")
    if (giftOpen && model.data.profile.demo) AlertDialog({ giftOpen = false }, confirmButton = { TextButton({ giftOpen = false; go("settings") }) { Text("Einstellungen") } }, dismissButton = { TextButton({ giftOpen = false }) { Text("Abbrechen") } }, title = { Text("Geschenke") }, text = { Text("Geschenke sind in der Offline-Demo nicht verfügbar.") })
    if (cameraInfo.value) AlertDialog({ cameraInfo.value = false }, confirmButton = { TextButton({ cameraInfo.value = false; go("event") }) { Text("Zum Event") } }, dismissButton = { TextButton({ cameraInfo.value = false }) { Text("Schließen") } }, title = { Text("Mitternachtskamera") }, text = { Text("Du hast noch keine Mitternachtskamera. Du gewinnst sie am Glücksrad im Event.") })
    if (personas.value) ModalBottomSheet({ personas.value = false }, containerColor = panel, content = ChatScreenPersonaSheet(model, id, go, personas))
}

@Composable fun ChatOptions(model: AppModel, id: String, go: (String)->Unit, back: ()->Unit) {
    val chat = model.chat(id) ?: return
    val character = model.character(chat.characterId) ?: return
    val context = LocalContext.current
    // A null uri means the user cancelled, and then nothing happens. A stream that cannot be
    // opened is raised with error() and caught by the same handler as write failures, which sets
    // model.error.
    val exportLauncher = rememberLauncherForActivityResult(ActivityResultContracts.CreateDocument("text/plain")) { uri ->
        if (uri != null) {
            try {
                val stream = context.contentResolver.openOutputStream(uri) ?: error("Datei konnte nicht geöffnet werden.")
                // use closes the stream even if the write throws; the export is written as UTF-8
                // bytes.
                stream.use { it.write(model.exportChat(id).toByteArray(Charsets.UTF_8)) }
                model.notice = "Chat exportiert"
            } catch (e: Exception) {
                model.error = "Der Export konnte nicht gespeichert werden."
            }
        }
    }
    Page("Chat-Einstellungen", back) {
        ChatOptionsContent(go, id, exportLauncher, character, chat, model)(this)
        Text("${chat.messages.size} Nachrichten", color = Color(0xFF9AA0B3), fontSize = 13.sp)
        Button({ go("role:${character.id}") }, Modifier.fillMaxWidth()) { Text("Rolle ansehen") }
        // Unlike the chat screen, this button clears the history at once, without a confirmation
        // dialog.
        Button({ model.clearChat(id) }, Modifier.fillMaxWidth()) { Text("Chatverlauf löschen") }
    }
}

/** Glyphs drawn from the app's own icon drawables. */
enum class Glyph(val resource: Int) { Inspire(R.drawable.icon_inspiration) }

@Composable fun GlyphIcon(glyph: Glyph, tint: Color, size: Dp) = Icon(painterResource(glyph.resource), null, Modifier.size(size), tint = tint)

val OrbalPurple = Color(0xFF9B7BFF)

@Composable fun ArrowUp(description: String) = Icon(Icons.Default.ArrowUpward, description)

/** Draws the placeholder while the composer is empty. */
fun chatScreenFieldDecoration(text: String): @Composable (@Composable () -> Unit) -> Unit = { inner ->
    Box { if (text.isEmpty()) Text("Sende eine Nachricht …", color = Color(0xFF6E7384)); inner() }
}

// The typing hint appears only when the reply takes a moment, so quick replies do not flicker.
@Composable fun DeferredTyping(chat: Chat, character: Character) {
    val shown by produceState(false, chat.id) { delay(300); value = true }
    if (shown) Text("${character.name} schreibt …", color = Color.LightGray, fontSize = 13.sp, fontStyle = FontStyle.Italic)
}

@Composable fun StreamingText(text: String) {
    Box(Modifier.fillMaxWidth(.78f).clip(RoundedCornerShape(14.dp)).background(Color.Black.copy(alpha = 0.78f)).padding(13.dp)) { StoryText(text) }
}

@Composable fun StoppedResponseNotice(model: AppModel) {
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        Text("Die Antwort entsteht …", Modifier.weight(1f), color = Color.LightGray, fontSize = 13.sp)
        TextButton({ model.request?.let(::stopReply) }) { Text("Stoppen") }
    }
}

// After a failure, an interrupted reply or an unanswered gift: ask again, or let the character go on.
@Composable fun PendingNotice(model: AppModel, id: String, chat: Chat) {
    Surface(Modifier.fillMaxWidth(), RoundedCornerShape(14.dp), panel) {
        Column(Modifier.padding(12.dp)) {
            Text(when {
                model.failedChat == id -> "Die Antwort ist fehlgeschlagen. Deine Nachricht bleibt erhalten."
                chat.request?.status == "stopped" -> "Die Antwort wurde gestoppt."
                chat.pendingGift.isNotBlank() -> "Dein Geschenk wartet noch auf eine Antwort."
                else -> "Die letzte Antwort wurde unterbrochen."
            }, fontSize = 13.sp)
            Row {
                TextButton({ model.retry(id) }) { Text("Erneut senden") }
                TextButton({ model.continueReply(id) }) { Text("Fortsetzen") }
            }
        }
    }
}

@Composable fun PendingPhotoCard(model: AppModel, id: String) {
    Surface(Modifier.fillMaxWidth(), RoundedCornerShape(14.dp), panel) {
        Row(Modifier.padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
            if (model.photographing == id) {
                CircularProgressIndicator(Modifier.size(18.dp), strokeWidth = 2.dp)
                Text("  Das Foto wird erstellt …", fontSize = 13.sp)
            } else {
                Text("Das Foto ist noch nicht fertig.", Modifier.weight(1f), fontSize = 13.sp)
                TextButton({ model.retryPhoto(id) }) { Text("Foto anfordern") }
            }
        }
    }
}

@Composable fun ChatFooter(model: AppModel, id: String, sending: Boolean, chat: Chat, feedback: (String) -> Unit) {
    val persona = model.persona(chat)
    val engine = chat.replyEngine()
    Column(Modifier.fillMaxWidth(), horizontalAlignment = Alignment.CenterHorizontally) {
        Text(if (persona != null) "Du schreibst als ${persona.name}" else "Ohne Persona", color = Color.LightGray, fontSize = 12.sp)
        Text(if (model.data.profile.demo) "Antwortmodus ${engine.name} · Demo ohne Kosten" else "Antwortmodus ${engine.name} · ${engine.price} Nova je Antwort", color = Color.LightGray, fontSize = 12.sp)
        TextButton({ feedback("chat") }, enabled = !sending) { Text("Rückmeldung zu diesem Chat") }
    }
}

@Composable fun RelationshipSheet(points: Int, dismiss: () -> Unit) {
    val stage = relationshipStage(points)
    val level = relationshipLevel(points)
    ModalBottomSheet(dismiss, containerColor = panel) {
        Column(Modifier.fillMaxWidth().navigationBarsPadding().padding(18.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            Text("Lv$level · ${stage.name}", fontWeight = FontWeight.Bold, fontSize = 22.sp)
            Text(stage.text)
            if (stage.step > 0) Hint("Noch ${stage.step - (points.coerceAtLeast(0) - stage.points) % stage.step} Punkte bis Lv${level + 1}")
            Row(verticalAlignment = Alignment.CenterVertically) { Image(painterResource(R.drawable.icon_relationship_chat), null, Modifier.size(28.dp)); Text("  Punkte durch Antworten im Chat", fontSize = 13.sp) }
            Row(verticalAlignment = Alignment.CenterVertically) { Image(painterResource(R.drawable.icon_relationship_gift), null, Modifier.size(28.dp)); Text("  200 Punkte je Mitternachtskamera", fontSize = 13.sp) }
            relationshipStages.forEach { s ->
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Image(painterResource(levelIcon(s.level)), null, Modifier.size(32.dp))
                    Text("  ${s.name} · ab ${s.points} Punkten", color = if (s == stage) peach else muted, fontSize = 13.sp)
                }
            }
        }
    }
}

private fun levelIcon(level: Int) = when {
    level >= 100 -> R.drawable.icon_level_100
    level >= 80 -> R.drawable.icon_level_80
    level >= 60 -> R.drawable.icon_level_60
    level >= 40 -> R.drawable.icon_level_40
    else -> R.drawable.icon_level_20
}

@Composable fun ChatModelPanel(model: AppModel, id: String, go: (String) -> Unit, close: () -> Unit) {
    val chat = model.chat(id) ?: return
    Column(Modifier.fillMaxWidth().navigationBarsPadding().padding(18.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        Text("KI-Modell", fontWeight = FontWeight.Bold, fontSize = 22.sp)
        Text(model.modelName(chat))
        Hint(if (model.data.profile.demo) "Die Offline-Demo antwortet mit vorgefertigten Texten." else "Antworten entstehen mit deiner lokalen KI unter ${model.data.profile.endpoint}.")
        PrimaryButton("Lokale KI einrichten", { close(); go("provider") })
    }
}

@Composable fun ReplyModePanel(model: AppModel, id: String, chat: Chat, close: () -> Unit) {
    Column(Modifier.fillMaxWidth().navigationBarsPadding().padding(18.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        Text("Antwortmodus", fontWeight = FontWeight.Bold, fontSize = 22.sp)
        replyEngines.forEach { engine ->
            val chosen = chat.replyEngine().id == engine.id
            Surface(Modifier.fillMaxWidth().clickable { model.updateChat(id) { it.copy(engine = engine.id) }; close() }, RoundedCornerShape(14.dp), if (chosen) Color(0xFF49322A) else background) {
                Column(Modifier.padding(14.dp)) {
                    Text(engine.name, fontWeight = FontWeight.Bold, color = if (chosen) peach else Color.White)
                    Text(engine.description, fontSize = 13.sp)
                    Hint("${engine.price} Nova je Antwort · ${engine.points} Beziehungspunkte · bis ${engine.tokens} Token")
                }
            }
        }
    }
}

// Feedback on a message (kind is its id), on the whole chat ("chat") or on the event ("event").
@Composable fun FeedbackSheet(model: AppModel, chatId: String, kind: String, dismiss: () -> Unit) {
    var reasons by remember { mutableStateOf(emptyList<String>()) }
    var details by remember { mutableStateOf("") }
    ModalBottomSheet(dismiss, containerColor = panel) {
        Column(Modifier.fillMaxWidth().navigationBarsPadding().padding(18.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            Text("Rückmeldung", fontWeight = FontWeight.Bold, fontSize = 22.sp)
            FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                messageFeedbackReasons.forEach { reason -> Chip(reason, reason in reasons) { reasons = if (reason in reasons) reasons - reason else reasons + reason } }
            }
            Field(details, { details = it.take(2_000) }, "Details (optional)", minLines = 3)
            PrimaryButton("Senden", {
                val saved = model.change { it.copy(feedback = listOf(Feedback(chatId = chatId, messageId = if (kind == "chat") "" else kind, reasons = reasons, details = details.trim())) + it.feedback) }
                if (saved) { model.setNotice("Danke für deine Rückmeldung"); dismiss() }
            }, enabled = reasons.isNotEmpty())
        }
    }
}

// The gift sheet: it holds the picker's states and quotes the chosen gift against the stock.
@Composable fun GiftPicker(model: AppModel, chat: Chat, dismiss: () -> Unit, go: (String) -> Unit, category: String) {
    val selected = remember(category) { mutableStateOf<String?>(category) }
    val quantity = remember { mutableStateOf(1) }
    val quantityMenu = remember { mutableStateOf(false) }
    val customText = remember { mutableStateOf("") }
    val custom = remember { mutableStateOf(false) }
    val gift = giftsCatalog.firstOrNull { it.id == selected.value } ?: giftsCatalog.first()
    val quote = runCatching { quoteGift(gift, quantity.value, model.data.inventory) }.getOrNull()
    ModalBottomSheet(dismiss, containerColor = panel) {
        GiftPickerSheet(this, model, chat, 4, gift, quote, selected, dismiss, go, quantity, quantityMenu, customText, custom)
    }
    if (custom.value) AlertDialog({ custom.value = false }, confirmButton = {
        TextButton({ customText.value.toIntOrNull()?.takeIf { it in 1..99 }?.let { quantity.value = it; custom.value = false } }) { Text("Übernehmen") }
    }, dismissButton = { TextButton({ custom.value = false }) { Text("Abbrechen") } }, title = { Text("Menge festlegen") }, text = {
        Field(customText.value, { customText.value = it.filter(Char::isDigit).take(2) }, "Anzahl von 1 bis 99")
    })
}
