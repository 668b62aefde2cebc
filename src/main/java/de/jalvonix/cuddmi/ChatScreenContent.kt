/*
 * Lays out the chat input area: a text field of up to five visible lines above a row of action
 * buttons. Edits and focus changes are written straight into MutableState holders the caller owns,
 * so the caller reads the draft and focus state without callbacks. The action row calls the
 * model's inspire with the chat id and opens the gift flow by setting selectedGift and the gifts
 * flag. All three actions are disabled while busy.
 */
package de.jalvonix.cuddmi

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CameraAlt
import androidx.compose.material.icons.filled.FavoriteBorder
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Plain values such as busy, largeText and text are fixed at construction, so a changed value only
 * shows once a new instance renders. The MutableState fields are shared with the caller, and
 * writes to them recompose whatever reads them.
 */
internal class ChatScreenContent(
    private val inputFocus: FocusRequester,
    private val draft: MutableState<TextFieldValue>,
    private val inputFocused: MutableState<Boolean>,
    private val text: String,
    private val model: AppModel,
    private val id: String,
    private val busy: Boolean,
    private val largeText: Boolean,
    private val selectedGift: MutableState<String?>,
    private val gifts: MutableState<Boolean>,
    private val cameraInfo: MutableState<Boolean>,
) {
    @Composable
    fun Content() {
        Column(Modifier.padding(horizontal = 14.dp, vertical = 9.dp)) {
            // The focusRequester ties the field to inputFocus so the caller can request focus, and
            // onFocusChanged keeps inputFocused in step. An edit is accepted whole or not at all:
            // a paste that would make 10005 characters leaves the draft as it was rather than
            // cutting it to 10000. The cursor brush is a two-stop gradient of one colour, which
            // gives a solid cursor.
            BasicTextField(
                value = draft.value,
                // Input longer than 10000 characters is ignored
                onValueChange = { if (it.text.length <= 10000) draft.value = it },
                modifier = Modifier.fillMaxWidth().heightIn(min = 30.dp).focusRequester(inputFocus)
                    .onFocusChanged { inputFocused.value = it.isFocused }
                    .semantics { contentDescription = "Nachricht" },
                textStyle = TextStyle(color = Color.White, fontSize = 16.sp, lineHeight = 22.sp),
                maxLines = 5,
                cursorBrush = Brush.verticalGradient(listOf(peach, peach)),
                decorationBox = chatScreenFieldDecoration(text),
            )
            Row(
                Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically
            ) {
                TextButton(
                    { model.inspire(id) },
                    contentPadding = PaddingValues(0.dp),
                    enabled = !busy
                ) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        // Tint and label both show whether suggestions for this chat are on
                        // screen, as read during composition.
                        GlyphIcon(
                            Glyph.Inspire,
                            tint = if (model.suggestionsChat == id) Color(0xFFB7AEFF) else muted,
                            size = 15.dp
                        ); Spacer(Modifier.width(5.dp)); Text(
                        if (model.suggestionsChat == id) "Inspiriert" else "Inspirieren",
                        color = if (model.suggestionsChat == id) Color(0xFFB7AEFF) else muted,
                        fontSize = if (largeText) 17.sp else 15.sp
                    )
                    }
                }
                // Takes all leftover width so the two icon buttons sit at the row's end.
                Spacer(Modifier.weight(1f))
                IconButton(
                    {
                        // A missing camera entry counts as 0. With a count of 1 or more, the gift
                        // picker opens with camera chosen; otherwise only cameraInfo is raised and
                        // the picker stays closed.
                        if ((model.data.inventory["camera"] ?: 0) > 0) {
                            selectedGift.value = "camera"
                            gifts.value = true
                        } else cameraInfo.value = true
                    },
                    Modifier.size(48.dp).semantics { contentDescription = "Mitternachtskamera" },
                    enabled = !busy
                ) {
                    Icon(
                        Icons.Default.CameraAlt,
                        null,
                        tint = OrbalPurple,
                        modifier = Modifier.size(26.dp)
                    )
                }
                // Unlike the camera, the heart opens the picker with no inventory check.
                IconButton(
                    {
                        selectedGift.value = "heart"
                        gifts.value = true
                    },
                    Modifier.size(48.dp),
                    enabled = !busy
                ) {
                    Icon(
                        Icons.Default.FavoriteBorder,
                        null,
                        tint = peach,
                        modifier = Modifier.size(29.dp)
                    )
                }
            }
        }
    }
}
