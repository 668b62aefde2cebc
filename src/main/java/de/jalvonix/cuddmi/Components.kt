/*
 * Reusable Compose building blocks that screens assemble into pages, with no state of their own:
 * every selection, text value and click is owned by the caller and reported back through
 * callbacks. Page stacks a Header above a scrolling column, EmptyState reuses Hint and
 * PrimaryButton, and ChoiceRow turns its chip values into display text through label. Portrait is
 * the only piece that does background work: it loads a bitmap off the main thread and shows the
 * name's first letter until one is available. characterTags and label share tag strings, so label
 * gives German text for the tags it knows and passes the rest through unchanged.
 */
package de.jalvonix.cuddmi

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

@Composable
fun Portrait(character: Character, modifier: Modifier = Modifier) {
    // The context is read during composition because the produceState block runs as a coroutine,
    // where composition locals cannot be read.
    val context = LocalContext.current
    // The load restarts only when portrait or image changes, not when the name changes. The state
    // holder itself is not keyed, so the previous bitmap stays visible until the new load
    // finishes.
    val bitmap by produceState<ImageBitmap?>(null, character.portrait, character.image) {
        // Decoding runs on the IO dispatcher; the assignment to value happens after withContext
        // returns, back on the composition's dispatcher.
        value = withContext(Dispatchers.IO) {
            loadPortraitBitmap(character, context)
        }
    }
    Box(modifier = modifier.background(panel), contentAlignment = Alignment.TopStart) {
        // Null covers both the time before the first load completes and the case where
        // portraitBitmap yields null. An empty name makes take(1) return "", so only the panel
        // colour shows.
        if (bitmap != null) {
            // The non-null assertion is needed because a delegated property cannot be smart cast
            // after the null check.
            Image(bitmap!!, character.name, Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
        } else {
            Text(character.name.take(1), Modifier.align(Alignment.Center), color = peach, fontSize = 40.sp)
        }
    }
}

@Composable
fun NavIcon(page: String, selected: Boolean) {
    // Any page other than "home" or "chats", including a misspelled one, gets the "me" icon. The
    // unselected state uses the _dark variants.
    val resource = when (page) {
        "home" -> if (selected) R.drawable.icon_tab_role else R.drawable.icon_tab_role_dark
        "chats" -> if (selected) R.drawable.icon_tab_chat else R.drawable.icon_tab_chat_dark
        else -> if (selected) R.drawable.icon_tab_me else R.drawable.icon_tab_me_dark
    }
    Image(
        painterResource(resource),
        contentDescription = null,
        modifier = Modifier.size(36.dp)
    )
}

@Composable
fun RoundIcon(description: String, resource: Int? = null, symbol: String = "", onClick: () -> Unit) {
    // Clipping comes before background so the grey fill is circular; 48dp keeps the whole circle
    // tappable.
    IconButton(
        onClick,
        Modifier
            .size(48.dp)
            .clip(CircleShape)
            .background(Color(0xFF252426))
    ) {
        // A resource takes priority over symbol. With neither given, an empty Text is drawn, but
        // the description is still exposed through semantics.
        if (resource != null) {
            Image(
                painter = painterResource(resource),
                contentDescription = description,
                modifier = Modifier.size(26.dp)
            )
        } else {
            Text(
                symbol,
                Modifier.semantics { contentDescription = description },
                fontSize = 24.sp
            )
        }
    }
}

@Composable
fun Header(title: String, back: (() -> Unit)? = null, actions: @Composable RowScope.() -> Unit = { }) {
    Row(
        Modifier
            .fillMaxWidth()
            .heightIn(min = 58.dp)
            .padding(horizontal = 12.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Without a back handler no button is drawn, and the title gets a 4dp start padding
        // instead.
        if (back != null) {
            // Zero content padding with 48dp minimums keeps the large glyph from being squeezed
            // while the touch area stays square.
            TextButton(
                onClick = back,
                modifier = Modifier
                    .widthIn(min = 48.dp)
                    .heightIn(min = 48.dp)
                    .semantics { contentDescription = "Zurück" },
                contentPadding = PaddingValues(0.dp),
                content = { Text("‹", fontSize = 32.sp) }
            )
        }
        // weight(1f) lets the title take all the leftover width, which pushes the actions to the
        // right edge.
        Text(
            title,
            Modifier
                .weight(1f)
                .padding(start = if (back == null) 4.dp else 0.dp),
            style = MaterialTheme.typography.titleLarge,
            fontWeight = FontWeight.Bold
        )
        actions()
    }
}

@Composable
fun Page(title: String, back: () -> Unit, content: @Composable ColumnScope.() -> Unit) {
    Column(Modifier.fillMaxSize()) {
        // The header sits outside the scrolling column, so it stays fixed while the content
        // scrolls.
        Header(title, back)
        // verticalScroll comes before padding, so the 18dp padding scrolls with the content rather
        // than framing the viewport.
        Column(
            Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(18.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp),
            content = content
        )
    }
}

@Composable
fun PrimaryButton(text: String, onClick: () -> Unit, modifier: Modifier = Modifier, enabled: Boolean = true) {
    // The caller's modifier is applied first and fillMaxWidth is chained after it, so the button
    // always stretches across whatever width it is given.
    Button(
        onClick,
        modifier
            .fillMaxWidth()
            .heightIn(min = 52.dp),
        enabled = enabled,
        shape = RoundedCornerShape(16.dp),
        colors = ButtonDefaults.buttonColors(containerColor = peach, contentColor = background)
    ) { Text(text, fontWeight = FontWeight.Bold) }
}

@Composable
fun Hint(text: String) = Text(text, color = muted, style = MaterialTheme.typography.bodySmall)

/**
 * The background is the text colour at 12% alpha, so a custom colour tints both text and fill
 * consistently.
 */
@Composable
fun Badge(text: String, color: Color = peach) = Text(
    text,
    Modifier
        .clip(RoundedCornerShape(5.dp))
        .background(color.copy(.12f))
        .padding(horizontal = 7.dp, vertical = 3.dp),
    color = color,
    fontSize = 12.sp,
    fontWeight = FontWeight.Bold
)

/**
 * singleLine is derived from minLines: only a value of exactly 1 gives a one-line field, while
 * minLines = 3, for example, allows line breaks.
 */
@Composable
fun Field(value: String, onChange: (String) -> Unit, label: String, modifier: Modifier = Modifier, minLines: Int = 1, placeholder: String = "") = OutlinedTextField(
    value = value,
    onValueChange = onChange,
    modifier = modifier.fillMaxWidth(),
    label = { Text(label) },
    placeholder = { Text(placeholder) },
    minLines = minLines,
    singleLine = minLines == 1,
    shape = RoundedCornerShape(14.dp)
)

@Composable
fun MenuRow(symbol: String, title: String, subtitle: String = "", icon: Int? = null, onClick: () -> Unit) {
    // clip precedes clickable so the ripple is rounded, and padding follows clickable so the
    // padded area also responds to taps.
    Row(
        Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(14.dp))
            .clickable(onClick = onClick)
            .padding(14.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(14.dp)
    ) {
        // An icon replaces the symbol. The symbol gets a fixed 28dp width so titles line up with
        // rows that use icons.
        if (icon != null) {
            Image(painterResource(icon), null, Modifier.size(28.dp))
        } else {
            Text(symbol, Modifier.width(28.dp), color = peach, fontSize = 22.sp)
        }
        Column(Modifier.weight(1f)) {
            Text(title)
            // An empty subtitle is left out entirely, so single-line rows are not padded by a
            // blank second line.
            if (subtitle.isNotEmpty()) {
                Text(subtitle, color = muted, fontSize = 12.sp)
            }
        }
        Text("›", color = muted, fontSize = 24.sp)
    }
}



/**
 * Tags with no case in label, such as "Dominant" or "Anime", are displayed exactly as written
 * here.
 */
val characterTags = listOf(
    "Dominant",
    "Anime",
    "Omegaverse",
    "Mafia",
    "Spicy",
    "Romantic",
    "OC",
    "Villain",
    "Protective",
    "Fan-made",
    "Caring",
    "Fictional",
    "MLM",
    "WLW",
    "Multiple",
    "Tsundere",
    "Friend",
    "LGBTQ+",
    "Any pov",
    "Female pov",
    "Male pov",
    "Vampire",
    "Yandere",
    "Possessive",
    "Forbidden Love",
    "Enemies to Lovers",
    "Angst",
    "Furry",
    "Fantasy",
    "Adventure",
    "Mystery",
    "Everyday"
)

/**
 * Selection is single and compared by exact string equality. If selected is not in options, no
 * chip is highlighted. Tapping the selected chip calls choose again with the same value rather
 * than clearing it.
 */
@Composable
fun ChoiceRow(options: List<String>, selected: String, choose: (String) -> Unit) {
    Row(
        Modifier.horizontalScroll(rememberScrollState()),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.Top
    ) {
        options.forEach { option ->
            FilterChip(
                selected = selected == option,
                onClick = { choose(option) },
                label = { Text(label(option)) },
                shape = RoundedCornerShape(20.dp),
                colors = FilterChipDefaults.filterChipColors(
                    selectedContainerColor = peach.copy(.12f),
                    selectedLabelColor = peach
                )
            )
        }
    }
}

/**
 * Matching is exact and case-sensitive. "Romance" and "Romantic" both map to "Romantisch", so two
 * distinct values can show the same text.
 */
fun label(value: String) = when (value) {
    "All" -> "Alle"
    "Liked" -> "Gefällt mir"
    "Romance" -> "Romantisch"
    "Music" -> "Musik"
    "Mystery" -> "Geheimnisvoll"
    "Spicy" -> "Prickelnd"
    "Possessive" -> "Besitzergreifend"
    "Natural" -> "Natürlich"
    "Female" -> "Weiblich"
    "Male" -> "Männlich"
    "Non-binary" -> "Nicht-binär"
    "Forbidden Love" -> "Verbotene Liebe"
    "Enemies to Lovers" -> "Von Feinden zu Liebenden"
    "Multiple" -> "Mehrere"
    "Any pov" -> "Jede Perspektive"
    "Female pov" -> "Weibliche Perspektive"
    "Male pov" -> "Männliche Perspektive"
    "Fan-made" -> "Fan-Kreation"
    "Adventure" -> "Abenteuer"
    "Romantic" -> "Romantisch"
    "Villain" -> "Bösewicht"
    "Protective" -> "Beschützend"
    "Caring" -> "Fürsorglich"
    "Fictional" -> "Fiktiv"
    "Everyday" -> "Alltag"
    "Friend" -> "Freundschaft"
    "My roles" -> "Meine Charaktere"
    "English" -> "Englisch"
    else -> value
}

/**
 * When button is null, no button is drawn and onClick is never used.
 */
@Composable
fun EmptyState(title: String, text: String, button: String? = null, onClick: () -> Unit = { }) {
    Column(
        Modifier
            .fillMaxWidth()
            .padding(28.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(14.dp)
    ) {
        Image(
            painterResource(R.drawable.icon_chat_empty_view),
            null,
            Modifier.size(150.dp)
        )
        Text(title, style = MaterialTheme.typography.titleLarge)
        Hint(text)
        button?.let { PrimaryButton(it, onClick) }
    }
}

@Composable
fun Confirm(title: String, text: String, onDismiss: () -> Unit, onConfirm: () -> Unit) = AlertDialog(
    onDismissRequest = onDismiss,
    confirmButton = { TextButton({ onConfirm(); onDismiss() }, content = { Text("Bestätigen") }) },
    dismissButton = { TextButton(onDismiss, content = { Text("Abbrechen") }) },
    title = { Text(title) },
    text = { Text(text) }
)

/** A toggle chip whose text goes through label, so known tags read in German. */
@Composable
fun Chip(text: String, selected: Boolean, onClick: () -> Unit) = FilterChip(
    selected = selected,
    onClick = onClick,
    label = { Text(label(text)) },
    shape = RoundedCornerShape(20.dp),
    colors = FilterChipDefaults.filterChipColors(selectedContainerColor = peach.copy(.12f), selectedLabelColor = peach)
)
