/*
 * Draws the event's pack picker: a title, a note, a row of three equal-width price tiles and a
 * full-width button. Choices go back to the caller only through the passed-in states: tapping a
 * free tile writes its price into packState, and the button sets dailyState to true. A tile can be
 * tapped only while active is true and its price is not in event.claimedPacks.
 */
package de.jalvonix.cuddmi

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.util.Locale

// Pack picker of the event page: one tile per free pack, plus the daily button.
@Composable
    internal fun Packs(event: EventState, active: Boolean, dailyState: MutableState<Boolean>, packState: MutableIntState) {
        // Property delegation reads and writes the caller's hoisted state, so an assignment here
        // updates the state the caller holds.
        var daily by dailyState
        var pack by packState
        Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            Text("Nova-Pakete", color = Color(0xFFFFD384), fontSize = 24.sp, fontWeight = FontWeight.Bold, modifier = Modifier.align(Alignment.CenterHorizontally))
            Text("Kostenlose lokale Testpakete · jeweils einmal", color = muted, fontSize = 12.sp)
            Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Top) {
                // These prices are also the keys checked against event.claimedPacks, so a claimed
                // pack must be stored under the same number.
                listOf(1000, 4000, 20000).forEach { price ->
                    val owned = price in event.claimedPacks
                    // The modifier order matters: clip comes before background so the fill gets
                    // rounded corners, and clickable comes before padding so the padded area also
                    // responds to taps.
                    Column(Modifier.weight(1f).clip(RoundedCornerShape(16.dp)).background(if (price == 4000) Color(0xFF35205F) else Color(0xFF28284B))
                        .clickable(enabled = active && !owned) { pack = price }.padding(horizontal = 5.dp, vertical = 16.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                        Image(painterResource(R.drawable.icon_gift_star), null, Modifier.size(32.dp), colorFilter = ColorFilter.tint(Color(0xFF8BC8FF)))
                        // German grouping puts dots between thousands, so 20000 shows as "20.000"
                        // and 1000 as "1.000".
                        Text("%,d".format(Locale.GERMANY, price), fontSize = 20.sp, fontWeight = FontWeight.Bold, modifier = Modifier.padding(top = 8.dp))
                        Text(if (owned) "Abgeholt" else "Kostenlos", color = peach, fontSize = 12.sp)
                    }
                }
            }
            // Unlike the tiles, this button does not check active or claimed state before it sets
            // daily.
            OutlinedButton({ daily = true }, shape = RoundedCornerShape(28.dp), modifier = Modifier.fillMaxWidth()) { EventPackButtonContent(event) }
        }
    }

// The daily bonus button of the pack picker: how many of the seven check-ins are done.
@Composable
internal fun EventPackButtonContent(event: EventState) {
    Text("Tagesbonus · ${event.checkIns}/7 eingecheckt", fontWeight = FontWeight.Bold)
}
