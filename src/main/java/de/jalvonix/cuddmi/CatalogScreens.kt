/*
 * The character catalog and the pages around characters and the user's own profile: Discover (the
 * home tab), the search, a character's page, the collections (history, liked, hidden, drafts, own
 * characters) and the "me" tab. The catalog goes through matches, so hidden characters and drafts
 * never show there; the profile's interestedIn narrows it by gender.
 */
package de.jalvonix.cuddmi

import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.platform.SoftwareKeyboardController
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.time.LocalDate

/**
 * One grid tile: the portrait at a 3:4 aspect ratio, the name on one line and the intro cut to two
 * lines with an ellipsis.
 */
@Composable
fun CharacterCard(character: Character, onClick: () -> Unit) {
    Surface(Modifier.fillMaxWidth().clickable(onClick = onClick), RoundedCornerShape(16.dp), panel) {
        Column {
            Portrait(character, Modifier.fillMaxWidth().aspectRatio(0.75f))
            Column(Modifier.padding(10.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                Text(character.name, fontWeight = FontWeight.Bold, fontSize = 16.sp, maxLines = 1)
                Text(character.intro, color = muted, fontSize = 12.sp, maxLines = 2, overflow = TextOverflow.Ellipsis)
            }
        }
    }
}

@Composable
fun Discover(model: AppModel, go: (String) -> Unit) {
    // rememberSaveable keeps the chosen category across configuration changes.
    val category = rememberSaveable { mutableStateOf("All") }
    // The four fixed categories come first, followed by every tag in characterTags.
    val categories = listOf("All", "Liked", "My roles", "Romance") + characterTags
    // An empty query shows every character matches lets through for the category and the profile's
    // interestedIn.
    val shown = model.data.characters.filter { matches(it, "", category.value, model.data.profile.interestedIn) }
    Column(Modifier.fillMaxSize()) {
        Header("Entdecken") { RoundIcon("Suche", R.drawable.icon_search) { go("search") } }
        Box(Modifier.padding(horizontal = 12.dp)) { ChoiceRow(categories, category.value) { category.value = it } }
        // The empty state appears above the grid, and its button opens the editor with no id,
        // which starts a new character.
        if (shown.isEmpty()) EmptyState("Keine Charaktere", "In dieser Kategorie ist gerade niemand. Wähle eine andere oder erstelle einen eigenen Charakter.", "Charakter erstellen") { go("editor:") }
        // Two fixed columns; the key lambda uses the character id, so each tile keeps its state
        // when the list changes.
        LazyVerticalGrid(GridCells.Fixed(2), Modifier.fillMaxSize(), contentPadding = PaddingValues(12.dp), verticalArrangement = Arrangement.spacedBy(12.dp), horizontalArrangement = Arrangement.spacedBy(12.dp)) {
            // Tapping a tile opens that character's page through the role route.
            items(shown.size, { shown[it].id }) { index -> CharacterCard(shown[index]) { go("role:${shown[index].id}") } }
        }
    }
}

/** Runs a search: the text goes into the field, the result grid opens and the search is kept. */
fun submitSearch(model: AppModel, controller: SoftwareKeyboardController?, query: MutableState<String>, searched: MutableState<Boolean>, text: String) {
    // Leading and trailing spaces are removed before the text is shown, searched and stored.
    val clean = text.trim()
    query.value = clean
    // Only a non-empty search opens the result grid, so submitting a blank field shows the recent
    // searches again.
    searched.value = clean.isNotEmpty()
    controller?.hide()
    // Recent searches keep the newest first without duplicates and hold at most 20: searching a
    // with b, a stored gives a, b.
    if (clean.isNotEmpty()) model.change { it.copy(searches = (listOf(clean) + it.searches.filter { s -> s != clean }).take(20)) }
}

@Composable
fun SearchScreen(model: AppModel, go: (String) -> Unit, back: () -> Unit) {
    val query = rememberSaveable { mutableStateOf("") }
    val searched = rememberSaveable { mutableStateOf(false) }
    val controller = LocalSoftwareKeyboardController.current
    // Filtering uses All for category and gender, so the search does not apply the profile's
    // interestedIn the way Discover does.
    val visible = model.data.characters.filter { matches(it, "", "All", "All") }
    Column(Modifier.fillMaxSize()) {
        Header("Suche", back)
        // Typing caps the text at 100 characters and sets searched to false, which brings back the
        // name list until the search is submitted.
        OutlinedTextField(
            query.value, { query.value = it.take(100); searched.value = false },
            Modifier.fillMaxWidth().padding(horizontal = 12.dp),
            label = { Text("Name, Geschichte oder Tag") }, singleLine = true,
            keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
            keyboardActions = KeyboardActions(onSearch = { submitSearch(model, controller, query, searched, query.value) })
        )
        if (searched.value) {
            // Results are matched against the full query and drawn in the same two-column grid as
            // Discover.
            val results = visible.filter { matches(it, query.value, "All", "All") }
            if (results.isEmpty()) EmptyState("Nichts gefunden", "Versuche einen anderen Namen oder Tag.")
            LazyVerticalGrid(GridCells.Fixed(2), Modifier.fillMaxSize(), contentPadding = PaddingValues(12.dp), verticalArrangement = Arrangement.spacedBy(12.dp), horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                // Key, span and content type are supplied through lookup objects built from
                // results, and the span lambda gives each item one column.
                items(
                    results.size,
                    SearchGridItemKeyLookup({ it.id }, results),
                    SearchGridItemSpanLookup({ _, _ -> GridItemSpan(1) }, results),
                    SearchGridItemContentTypeLookup(SearchGridItemContentTypeDefault, results)
                ) { index -> SearchGridItemContent(results, model, go)(this, index) }
            }
        } else {
            // Recent searches appear as chips, and tapping one runs submitSearch with its text.
            if (model.data.searches.isNotEmpty()) Column(Modifier.padding(12.dp)) {
                Text("Zuletzt gesucht", fontWeight = FontWeight.Bold)
                FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    model.data.searches.forEach { Chip(it, false) { submitSearch(model, controller, query, searched, it) } }
                }
                // Clearing goes through change, so the empty list is saved.
                TextButton({ model.change { d -> d.copy(searches = emptyList()) } }) { Text("Verlauf löschen") }
            }
            // While typing, the list shows visible characters whose name contains the query,
            // ignoring case; a blank query shows all of them.
            val names = visible.filter { query.value.isBlank() || it.name.contains(query.value.trim(), ignoreCase = true) }
            LazyColumn(Modifier.fillMaxSize()) {
                items(names.size, SearchItemKeyLookup({ it.id }, names), SearchItemContentTypeLookup(SearchItemContentTypeDefault, names)) { index ->
                    SearchItemContent(names, query, searched, model, controller)(this, index)
                }
            }
        }
    }
}

@Composable
fun RoleDetails(model: AppModel, id: String, go: (String) -> Unit, back: () -> Unit) {
    // Draws nothing when the character no longer exists.
    val character = model.character(id) ?: return
    val points = model.data.pointsFor(id)
    // Counts archived chats too, because startChat brings an archived chat back instead of
    // starting a new one.
    val started = model.data.chats.any { it.characterId == id }
    Page(character.name, back) {
        Portrait(character, Modifier.fillMaxWidth().aspectRatio(0.8f).clip(RoundedCornerShape(22.dp)))
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // The level and the relationship label are both derived from the character's points
            // from pointsFor.
            Badge("Lv${relationshipLevel(points)} · ${relationship(points)}")
            Badge(label(character.gender), muted)
            if (character.custom) Badge("EIGENER CHARAKTER", muted)
        }
        Text(character.intro, fontSize = 17.sp)
        FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) { character.tags.forEach { Badge(label(it)) } }
        Hint(character.details)
        PrimaryButton(if (started) "Chat fortsetzen" else "Chat starten", {
            // The visit is recorded first, so the character moves to the front of the history
            // before the chat opens.
            model.visit(id)
            // Navigates only when startChat returned an id.
            model.startChat(id)?.let { go("chat:$it") }
        })
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            RoundIcon(if (character.liked) "Gefällt mir nicht mehr" else "Gefällt mir", if (character.liked) R.drawable.icon_role_like_selected else R.drawable.icon_role_like_unselect) {
                model.updateCharacter(character.copy(liked = !character.liked))
            }
            RoundIcon("Ausblenden", R.drawable.icon_role_dislike_unselect) {
                // Only after the update succeeds does the notice show and the page close, since a
                // hidden character is no longer listed.
                if (model.updateCharacter(character.copy(blocked = true))) { model.setNotice("${character.name} wird nicht mehr angezeigt"); back() }
            }
            // The edit button appears for custom characters only.
            if (character.custom) OutlinedButton({ go("editor:$id") }) { Text("Bearbeiten") }
        }
    }
}

/** history, liked, blocked, drafts and myroles: the characters of one collection. */
@Composable
fun CollectionScreen(model: AppModel, page: String, go: (String) -> Unit, back: () -> Unit) {
    val all = model.data.characters
    val (title, shown) = when (page) {
        "history" -> "Browserverlauf" to model.data.history.mapNotNull { h -> all.firstOrNull { it.id == h && !it.blocked } }
        "liked" -> "Gefällt mir" to all.filter { it.liked && !it.blocked && !it.draft }
        "blocked" -> "Ausgeblendete Charaktere" to all.filter { it.blocked }
        "drafts" -> "Entwürfe" to all.filter { it.draft }
        else -> "Meine Charaktere" to all.filter { it.custom && !it.draft }
    }
    Page(title, back) {
        if (shown.isEmpty()) EmptyState("Hier ist noch nichts", "Sobald es passende Charaktere gibt, erscheinen sie hier.")
        shown.forEach { character ->
            Surface(Modifier.fillMaxWidth().clickable { go(if (page == "drafts") "editor:${character.id}" else "role:${character.id}") }, RoundedCornerShape(14.dp), panel) {
                Row(Modifier.padding(12.dp), horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                    Portrait(character, Modifier.size(56.dp).clip(CircleShape))
                    Column(Modifier.weight(1f)) {
                        Text(character.name, fontWeight = FontWeight.Bold)
                        Hint(character.intro)
                    }
                    // Only the blocked list offers a way back; the update clears blocked, and the
                    // character shows again where its other flags allow it.
                    if (page == "blocked") TextButton({ model.updateCharacter(character.copy(blocked = false)) }) { Text("Wieder anzeigen") }
                }
            }
        }
    }
}

/** The "me" tab: the profile and the ways to the pages only it leads to. */
@Composable
fun ProfileScreen(model: AppModel, go: (String) -> Unit) {
    val profile = model.data.profile
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState())) {
        Box(Modifier.fillMaxWidth().height(150.dp)) {
            Image(painterResource(R.drawable.bg_profile_top), null, Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
            Header("Profil") { RoundIcon("Einstellungen", R.drawable.icon_setting) { go("settings") } }
        }
        Column(Modifier.padding(18.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            Row(horizontalArrangement = Arrangement.spacedBy(14.dp)) {
                // The avatar is drawn from a temporary Persona that carries only the profile name.
                PersonaAvatar(Persona(name = profile.name), Modifier.size(64.dp))
                Column(Modifier.weight(1f)) {
                    Text(profile.name, fontSize = 22.sp, fontWeight = FontWeight.Bold)
                    Hint(profile.bio.ifBlank { "Noch keine Bio" })
                }
            }
            // Shows the balance available today.
            Badge("${model.data.wallet.available(LocalDate.now())} Nova")
            MenuRow("✎", "Profil bearbeiten") { go("profile") }
            MenuRow("◎", "Personas", icon = R.drawable.icon_chat_persona_selector_add) { go("personas") }
            MenuRow("＋", "Charakter erstellen") { go("editor:") }
            MenuRow("☆", "Meine Charaktere") { go("myroles") }
            MenuRow("✦", "Nova aufladen", "Lokales Testguthaben") { go("wallet") }
            MenuRow("◇", "Globales Gedächtnis", icon = R.drawable.icon_global_memory) { go("global") }
            MenuRow("🎃", "Verhexte Herzen", "Event, Glücksrad und Momente", icon = R.drawable.icon_gift) { go("event") }
            MenuRow("⚙", "Einstellungen") { go("settings") }
        }
    }
}
