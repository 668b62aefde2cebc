/*
 * Shows a locally stored photo, a list of saved moments and a detail screen for a single photo.
 * Photo bytes come from model.photoBytes and are decoded off the main thread. Screens read
 * model.data and write back only through model methods such as eventLike, change, saveMoment and
 * editMoment. Actions that change an event moment are enabled only while model.data.event.active()
 * holds. Tapping a moment's photo calls go with the route "photo:" plus its imageId.
 */
package de.jalvonix.cuddmi

import android.graphics.BitmapFactory
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

@Composable
fun LocalPhoto(model: AppModel, id: String, modifier: Modifier = Modifier) {
    // The state starts as null, so the placeholder shows first, and keying on id restarts the load
    // whenever a different photo id is passed.
    val bitmap by produceState<Result<ImageBitmap?>?>(null, id) {
        value = withContext(Dispatchers.IO) {
            // runCatching keeps any exception from photoBytes or decoding as a failed result, which
            // replaces the loading placeholder with an error text.
            runCatching {
                val bytes = model.photoBytes(id)
                // decodeByteArray returns null for bytes it cannot decode, which shows the same
                // error text.
                BitmapFactory.decodeByteArray(bytes, 0, bytes.size)?.asImageBitmap()
            }
        }
    }
    bitmap?.getOrNull()?.let { Image(it, "Lokal erzeugtes Charakterfoto", modifier) }
        ?: Box(modifier.background(panel), Alignment.Center) { Text(if (bitmap == null) "Foto wird geladen …" else "Foto konnte nicht geladen werden.", color = muted) }
}

@Composable
fun MomentsList(model: AppModel, go: (String) -> Unit) {
    // remember, unlike the saveable mode below, resets this switch to off when the state is
    // recreated.
    var hidden by remember { mutableStateOf(false) }
    var mode by rememberSaveable { mutableStateOf("Neueste") }
    val options = listOf("Neueste", "Beliebt", "Meine Beiträge")
    ChoiceRow(options, mode) { mode = it }
    if (mode == "Meine Beiträge")
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("Ausgeblendete anzeigen", modifier = Modifier.weight(1f))
            Switch(hidden, { hidden = it })
        }
    // && binds tighter than ||, so a hidden moment passes only in "Meine Beiträge" with the switch
    // on; for example, a hidden moment under "Neueste" gives false || false and is dropped. The
    // mode does not filter by author.
    val all = model.data.moments.filter { !it.hidden || mode == "Meine Beiträge" && hidden }
    // Sorting liked descending puts true before false, so in "Beliebt" liked moments come first
    // and are ordered newest first within each group. Other modes sort by time only.
    val shown = if (mode == "Beliebt") all.sortedWith(compareByDescending<Moment>{it.liked}.thenByDescending{it.time}) else all.sortedByDescending{it.time}
    if (shown.isEmpty()) EmptyState("Noch keine Momente", "Sende eine Mitternachtskamera und speichere das Foto in deinen Momenten.")
    shown.forEach { m ->
        Surface(shape = RoundedCornerShape(18.dp), color = panel) {
            Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                LocalPhoto(model, m.imageId, Modifier.fillMaxWidth().aspectRatio(1f).clip(RoundedCornerShape(12.dp)).clickable { go("photo:${m.imageId}") })
                Text(model.character(m.characterId)?.name ?: "Charakter", fontWeight = FontWeight.Bold)
                if (m.caption.isNotBlank()) Text(m.caption)
                Row(verticalAlignment = Alignment.Top) {
                    TextButton({ model.eventLike(m.id) }, enabled = model.data.event.active()) { Text(if (m.liked) "♥ Gefällt dir" else "♡ Gefällt mir") }
                    // Rebuilds the moment list, flipping hidden only on the entry with this id.
                    // Unlike the like button, this button is not disabled after the event ends.
                    TextButton({ model.change { d -> d.copy(moments = d.moments.map { x -> if (x.id == m.id) x.copy(hidden = !x.hidden) else x }) } }) { Text(if (m.hidden) "Einblenden" else "Ausblenden") }
                }
            }
        }
    }
}

@Composable
fun PhotoScreen(model: AppModel, imageId: String, back: () -> Unit) {
    // The character comes from the chat whose messages contain this image; if there is none it
    // comes from the moment, and otherwise it is an empty string.
    val chat = model.data.chats.firstOrNull { it.messages.any { m -> m.imageId == imageId } }
    val moment = model.data.moments.firstOrNull { it.imageId == imageId }
    val characterId = chat?.characterId ?: moment?.characterId.orEmpty()
    // Keyed by imageId, so opening another photo starts again from that moment's saved caption, or
    // from an empty one.
    var caption by rememberSaveable(imageId) { mutableStateOf(moment?.caption.orEmpty()) }
    val context = LocalContext.current
    val launcher = rememberLauncherForActivityResult(ActivityResultContracts.CreateDocument("image/png")) { uri ->
        if (uri != null) try {
            val stream = context.contentResolver.openOutputStream(uri) ?: error("Datei nicht geöffnet")
            // use closes the stream even when the write throws, and the catch below reports the
            // failure.
            stream.use { it.write(model.photoBytes(imageId)) }
            model.setNotice("Foto gespeichert")
        } catch (e: Exception) { model.setError("Das Foto konnte nicht gespeichert werden.") }
    }
    Page("Mitternachtsfoto", back) {
        LocalPhoto(model, imageId, Modifier.fillMaxWidth().aspectRatio(1f).clip(RoundedCornerShape(18.dp)))
        Hint("Lokal erzeugte künstlerische Interpretation · Stable Diffusion 1.5")
        PrimaryButton("Foto auf dem Gerät speichern", { launcher.launch("cuddmi-mitternachtsfoto.png") })
        // take(2_000) cuts pasted or typed text at the field's 2,000-character limit.
        if (model.data.event.active()) FormField(caption, { caption = it.take(2_000) }, "Bildunterschrift", 2_000, 3)
        else { Text(caption.ifBlank { "Ohne Bildunterschrift" }); Hint("Die Bildunterschrift kann nach Aktionsende nicht mehr geändert werden.") }
        PrimaryButton(if (moment == null) "In meinen Momenten speichern" else "Bildunterschrift speichern", {
            // A new moment is saved and an existing one is edited, and the notice appears only
            // when the model call returns true.
            val done = if (moment == null) model.saveMoment(imageId, characterId, caption) else model.editMoment(imageId, characterId, caption)
            if (done) model.setNotice("Moment lokal gespeichert")
        }, enabled = model.data.event.active())
        Hint("Dein Foto und deine Bildunterschrift bleiben auf diesem Gerät.")
    }
}
