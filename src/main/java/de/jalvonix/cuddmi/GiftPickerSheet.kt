/*
 * Renders a bottom-sheet gift picker for one chat: a grid of catalog tiles, a description and cost
 * line for the current gift, a quantity chooser and the send button. All UI state (selection,
 * quantity, menu open flag, custom-quantity text and flag) is hoisted into MutableState objects
 * the caller owns, so it survives recomposition and the caller can react to it. Tapping a tile
 * only writes selectedState, while the description and cost come from the gift and quote
 * parameters. Sending goes through model.gift, and navigation leaves through go after dismiss.
 */
package de.jalvonix.cuddmi

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.Image
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
internal fun GiftPickerSheet(
    modalScope: ColumnScope,
    model: AppModel,
    chat: Chat,
    columns: Int,
    gift: Gift,
    quote: GiftQuote?,
    selectedState: MutableState<String?>,
    dismiss: () -> Unit,
    go: (String) -> Unit,
    quantityState: MutableState<Int>,
    quantityMenuState: MutableState<Boolean>,
    customTextState: MutableState<String>,
    customState: MutableState<Boolean>,
) = with(modalScope) {
    Column(
        Modifier
            .padding(horizontal = 16.dp)
            .verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // Reading through the delegate subscribes this composable to selectedState, so tapping a
        // tile recomposes the grid with the new highlight.
        val selected by selectedState
        // A null character is interpolated by Kotlin as the text "null" in the title.
        val character = model.character(chat.characterId)
        Text(
            "Geschenke für ${character?.name}",
            fontSize = 19.sp,
            fontWeight = FontWeight.Bold,
        )
        // chunked requires columns to be positive and throws IllegalArgumentException otherwise;
        // every chunk but the last has exactly columns items.
        giftsCatalog.chunked(columns).forEach { rowGifts ->
            Row(
                Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                rowGifts.forEach { item ->
                    val isSelected = selected == item.id
                    // Each tile takes an equal weight of the row. Selection is shown by background
                    // fill plus a 1dp peach border, and both fall back to transparent when the
                    // tile is not selected.
                    Column(
                        Modifier
                            .weight(1f)
                            .clip(RoundedCornerShape(12.dp))
                            .background(if (isSelected) Color(0xFF49322A) else Color.Transparent)
                            .border(
                                if (isSelected) 1.dp else 0.dp,
                                if (isSelected) peach else Color.Transparent,
                                RoundedCornerShape(12.dp),
                            )
                            .clickable { selectedState.value = item.id }
                            .padding(6.dp),
                        horizontalAlignment = Alignment.CenterHorizontally,
                    ) {
                        Box(
                            Modifier
                                .fillMaxWidth()
                                .height(66.dp),
                            contentAlignment = Alignment.TopStart,
                        ) {
                            GiftArt(item.id, Modifier.align(Alignment.Center).size(66.dp))
                            // The count badge appears only for a positive inventory entry, so a
                            // missing id or a count of zero hides it.
                            model.data.inventory[item.id]?.takeIf { it > 0 }?.let {
                                Badge("×$it", peach)
                            }
                        }
                        // Three ids get hand-placed line breaks. maxLines 3 and a 36dp minimum
                        // height keep the label block of every tile at least the same height.
                        Text(
                            when (item.id) {
                                "camera" -> "Mitternachts-\nkamera"
                                "ghost" -> "Halloween-\nGeist"
                                "pumpkin" -> "Kürbis-\nAnhänger"
                                else -> item.name
                            },
                            fontSize = 12.sp,
                            lineHeight = 18.sp,
                            textAlign = TextAlign.Center,
                            maxLines = 3,
                            modifier = Modifier.fillMaxWidth().heightIn(min = 36.dp),
                        )
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            // Event-only items show "Event" with no star icon; all others show the
                            // star followed by the price with a leading space as a gap.
                            if (!item.eventOnly) {
                                Image(
                                    painterResource(R.drawable.icon_gift_star),
                                    null,
                                    Modifier.size(13.dp),
                                    colorFilter = ColorFilter.tint(Color(0xFF8BC8FF)),
                                )
                            }
                            Text(
                                if (item.eventOnly) "Event" else " ${item.price}",
                                fontSize = 12.sp,
                                color = muted,
                            )
                        }
                    }
                }
                // Pads a short last row with empty weighted spacers so its tiles keep the same
                // width as full rows; for 7 gifts in 3 columns the rows are 3, 3 and 1, and the
                // last row gets 2 spacers.
                repeat(columns - rowGifts.size) { Spacer(Modifier.weight(1f)) }
            }
        }
        val descriptionText = when (gift.id) {
            "letter" -> "Erhalte einen persönlichen Brief, der eure gemeinsame Geschichte aufgreift."
            "mood" -> "Erfahre, was dein Gegenüber gerade fühlt und bewegt."
            "camera" -> "Ein Halloween-Foto und 200 Beziehungspunkte pro Kamera. Im Event erhältlich."
            "heart" -> "Entdecke ein Gefühl, das dein Gegenüber bisher für sich behalten hat."
            "fairytale" -> "Lass eure Geschichte als kleines Märchen weitererzählen."
            else -> "Ein kleines Halloween-Geschenk. Im Event Verhexte Herzen erhältlich."
        }
        Hint(descriptionText)
        // Branch order matters: buy == 0 is tested before owned == 0, so a quote with owned 0 and
        // buy 0 reads "0 aus dem Bestand verwenden". With owned 2 and buy 3, it falls through to
        // the combined text.
        val costText = when {
            quote == null -> "Nicht im Bestand"
            quote.buy == 0 -> "${quote.owned} aus dem Bestand verwenden"
            quote.owned == 0 -> "${quote.buy} kaufen · ${quote.cost} Nova"
            else -> "${quote.owned} aus dem Bestand + ${quote.buy} kaufen · ${quote.cost} Nova"
        }
        Text(costText, color = peach, fontSize = 12.sp, modifier = Modifier.align(Alignment.End))
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // The sheet is dismissed before navigating so the wallet screen is not opened
            // underneath it.
            TextButton({ dismiss(); go("wallet") }) { Text("Guthaben senken", maxLines = 1) }
            Spacer(Modifier.weight(1f))
            Box {
                // Opening the menu only flips the shared flag; the button label always shows the
                // current quantity, e.g. "5×".
                OutlinedButton({ quantityMenuState.value = true }) {
                    Text("${quantityState.value}×", maxLines = 1)
                }
                DropdownMenu(quantityMenuState.value, onDismissRequest = { quantityMenuState.value = false }) {
                    // Picking a preset also turns custom mode off, so a preset always overrides an
                    // earlier custom amount.
                    listOf(1, 3, 5, 10).forEach { option ->
                        DropdownMenuItem(
                            text = { Text("$option×") },
                            onClick = {
                                quantityState.value = option
                                customState.value = false
                                quantityMenuState.value = false
                            },
                        )
                    }
                    // Custom mode is seeded with the current quantity as text, so the editor
                    // starts from the value already shown.
                    DropdownMenuItem(
                        text = { Text("Menge festlegen") },
                        onClick = {
                            customTextState.value = quantityState.value.toString()
                            customState.value = true
                            quantityMenuState.value = false
                        },
                    )
                }
            }
            // Without a quote the action button does not gift; it closes the sheet and routes to
            // "event".
            if (quote == null) {
                Button({ dismiss(); go("event") }) { Text("Nicht im Bestand") }
            } else {
                // The button is disabled while model.sending is non-null, so no second gift call
                // can be started from here while one is pending.
                Button({
                    // Close the sheet only when the gift was actually sent
                    if (model.gift(chat.id, gift.id, quantityState.value)) {
                        dismiss()
                    }
                }, enabled = model.sending == null) { Text("Verschenken") }
            }
        }
        // Shown under the buttons as a fixed notice; the final spacer keeps it clear of the
        // sheet's bottom edge when scrolled.
        Hint("Lokaler Bestand und Test-Nova. Antworten erzeugt deine eingerichtete KI.")
        Spacer(Modifier.height(16.dp))
    }
}
