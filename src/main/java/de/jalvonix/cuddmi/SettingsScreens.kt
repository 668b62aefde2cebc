/*
 * Compose screens for the settings area and the local credit wallet. Each screen renders inside
 * Page with a back callback. Navigation works only by passing route strings to the go callback, so
 * the caller owns the route table. The wallet, pass, reward and billing screens read
 * model.data.wallet on every composition and change it only through AppModel calls such as topUp,
 * claimDailyReward and activatePass. What they show therefore depends on recomposition after those
 * calls. The provider screen keeps edits in local saveable state until saving hands them all to
 * saveProvider at once.
 */
package de.jalvonix.cuddmi

import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Slider
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.text.SimpleDateFormat
import java.time.LocalDate
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.launch

/**
 * Lists the settings entries. Every row except the language row only forwards a fixed route
 * string, while the language row opens a dialog on this screen instead of navigating.
 */
@Composable
fun SettingsScreen(model: AppModel, go:(String)->Unit, back:()->Unit) {
    // The dialog flag uses plain remember, so it resets whenever this screen leaves composition or
    // the configuration changes.
    var showLanguage by remember { mutableStateOf(false) }
    Page("Einstellungen", back) {
        SettingsRow("Sprache","Deutsch"){showLanguage=true}
        SettingsRow("Charakterverwaltung"){go("management")}
        SettingsRow("Profilverwaltung"){go("profile")}
        SettingsRow("Lokale KI und Antworten"){go("provider")}
        SettingsRow("PC-Verbindung für unterwegs"){go("connection")}
        SettingsRow("Erzählraum-Beta übernehmen"){go("migration")}
        SettingsRow("Sicherung und Speicher"){go("backup")}
        SettingsRow("App-Updates"){go("updates")}
        SettingsRow("Transaktionsverlauf"){go("billing")}
        SettingsRow("Gespeicherte Rückmeldungen"){go("feedbacks")}
        SettingsRow("Verhexte Herzen und Momente"){go("event")}
        SettingsRow("Lokale Events und Archiv"){go("eventsettings")}
        SettingsRow("Datenschutz"){go("privacy")}
        SettingsRow("Über diesen Nachbau"){go("about")}
        Spacer(Modifier.height(24.dp))
        Hint("Cuddmi Lokal 0.11.0-beta.1 · Android 8.0+")
    }
    // The dialog is emitted after Page so it overlays the list. Both the dismiss request and the
    // button simply clear the flag.
    if(showLanguage) AlertDialog(
        onDismissRequest={showLanguage=false},
        confirmButton={TextButton({showLanguage=false}){Text("Schließen")}},
        title={Text("Sprache")},
        text={Text("Deutsch ist die im Nachbau geprüfte Sprache. Weitere Sprachen sind noch nicht freigegeben.")}
    )
}

/**
 * The whole rounded panel is the click target. The value text appears only when non-empty, so
 * navigation rows omit it, and the chevron is always drawn.
 */
@Composable
fun SettingsRow(title:String, value:String="", click:()->Unit) = Surface(
    modifier=Modifier.fillMaxWidth().clickable(onClick=click), shape=RoundedCornerShape(12.dp),color=panel
){Row(Modifier.padding(horizontal=16.dp,vertical=22.dp),verticalAlignment=Alignment.CenterVertically){
    // Weight 1f gives the title all leftover width, which pushes the optional value and the
    // chevron to the right edge.
    Text(title,Modifier.weight(1f),fontSize=16.sp); if(value.isNotEmpty()) Text(value,color=muted,fontSize=13.sp); Text("  ›",color=muted,fontSize=22.sp)
}}

/**
 * A route-only menu with no model access, where each row maps to exactly one route string.
 */
@Composable
fun ManagementScreen(go:(String)->Unit, back:()->Unit)=Page("Charakterverwaltung",back){
    SettingsRow("Meine Charaktere"){go("myroles")}
    SettingsRow("Entwürfe"){go("drafts")}
    SettingsRow("Gefällt mir"){go("liked")}
    SettingsRow("Browserverlauf"){go("history")}
    SettingsRow("Ausgeblendete Charaktere"){go("blocked")}
}

/**
 * Edits demo mode, endpoint, model name and reply length as a draft seeded from the stored
 * profile, shown by ProviderScreenContent. Nothing is written until saving, and onDone, which
 * defaults to a no-op, opens the PC connection.
 */
@Composable
fun ProviderScreen(model: AppModel, back:()->Unit, onDone:()->Unit={}) {
    val p=model.data.profile
    // rememberSaveable keeps the draft across configuration changes. The seed is read only on
    // first composition, so later profile changes don't reach a screen that is already open.
    val demo = rememberSaveable { mutableStateOf(p.demo) }
    // A stored endpoint that fails validation falls back to the local default
    val endpoint = rememberSaveable {
        mutableStateOf(p.endpoint.takeIf{AiClient.validateEndpoint(it)==null} ?: AiClient.LOCAL_ENDPOINT)
    }
    // A blank stored model name is replaced by a fixed default name.
    val modelName = rememberSaveable { mutableStateOf(p.model.ifBlank{AiClient.LOCAL_MODEL}) }
    val replyLength = rememberSaveable { mutableFloatStateOf(p.replyLength.toFloat()) }
    // Check results and the busy flag are plain remember state, so they clear on configuration
    // change, unlike the draft fields.
    val checks = remember { mutableStateOf(emptyList<ServiceCheck>()) }
    val busy = remember { mutableStateOf(false) }
    val scope=rememberCoroutineScope()
    Page("Lokale KI und Antworten",back){
        ProviderScreenContent(demo, endpoint, modelName, replyLength, model, onDone, p, scope, busy, checks)(this)
    }
}

/**
 * Shows today's available balance over a cropped banner, a tile leading to the pass screen, a grid
 * of fixed top-up amounts, and links to rewards and billing.
 */
@Composable
fun WalletScreen(model: AppModel, go:(String)->Unit, back:()->Unit){
    val wallet=model.data.wallet
    Page("Aufladen",back){
    Box(Modifier.fillMaxWidth().height(230.dp).clip(RoundedCornerShape(18.dp))){
        Image(painterResource(R.drawable.bg_top_up_starfield),null,
            Modifier.fillMaxSize(),contentScale=ContentScale.Crop)
        Column(Modifier.align(Alignment.Center),horizontalAlignment=Alignment.CenterHorizontally,
            verticalArrangement=Arrangement.spacedBy(10.dp)){
            Text("✦",color=Color(0xFF8CC7FF),fontSize=52.sp)
            // available is given today's date, so the shown balance can differ from one day to the
            // next.
            Text("${wallet.available(LocalDate.now())}",fontSize=36.sp,fontWeight=FontWeight.Bold)
            Text("Nova-Guthaben",fontSize=18.sp); Badge("LOKALES TESTGUTHABEN")
        }
    }
    Surface(Modifier.fillMaxWidth().clickable{go("pass")},shape=RoundedCornerShape(14.dp),color=Color(0xFF2E2847)){
        Row(Modifier.padding(16.dp),verticalAlignment=Alignment.CenterVertically){
            Column(Modifier.weight(1f)){Text("⚗ Astra Pass",fontWeight=FontWeight.Bold); Text("Mehr Nova, globale Einstellungen und lokale Beta-Vorteile",color=Color(0xFFD9CCFF),fontSize=12.sp)}
            Text("›",fontSize=26.sp)
        }
    }
    // Six amounts chunked by three give two rows, [500, 1000, 4000] and [10000, 20000, 50000].
    // Weight 1f on each tile makes the three tiles in a row equal in width.
    for(row in listOf(500,1000,4000,10000,20000,50000).chunked(3)) Row(horizontalArrangement=Arrangement.spacedBy(10.dp),verticalAlignment=Alignment.Top){
        for(a in row)
            // A tap passes the tile's amount straight to topUp with no confirmation step, so each
            // tap adds that amount again.
            Surface(Modifier.weight(1f).clickable{model.topUp(a)},shape=RoundedCornerShape(14.dp),color=panel){
                Column(Modifier.padding(14.dp),horizontalAlignment=Alignment.CenterHorizontally,verticalArrangement=Arrangement.spacedBy(7.dp)){
                    Text("＋",color=peach,fontSize=28.sp,fontWeight=FontWeight.Bold)
                    Text("$a",fontSize=24.sp,fontWeight=FontWeight.Bold)
                    Text("Nova",color=muted,fontSize=12.sp)
                    Surface(shape=RoundedCornerShape(18.dp),color=Color(0xFF34263B)){Text("+ $a",Modifier.padding(horizontal=12.dp,vertical=5.dp),color=Color(0xFFFFC978),fontSize=11.sp,fontWeight=FontWeight.Bold)}
                }
            }
    }
    Hint("Tippen fügt ausschließlich lokales Testguthaben hinzu. Es wird kein Kauf ausgelöst.")
    MenuRow("▣","Täglicher Check-in"){go("rewards")}
    MenuRow("◷","Transaktionsverlauf"){go("billing")}
    }
}

/**
 * day is taken once per composition and shared by the days-left text and the claim check, so both
 * use the same date.
 */
@Composable
fun RewardsScreen(model: AppModel, back:()->Unit){
    val wallet=model.data.wallet; val day=LocalDate.now()
    Page("Hol Nova",back){
        Text("Kostenlose Nova für deine Geschichten",fontSize=28.sp,fontWeight=FontWeight.Bold)
        Surface(shape=RoundedCornerShape(16.dp),color=panel){Column(Modifier.padding(16.dp),verticalArrangement=Arrangement.spacedBy(12.dp)){
            Row(verticalAlignment=Alignment.CenterVertically){Column(Modifier.weight(1f)){Text("Täglicher Astra Pass Check-in",fontWeight=FontWeight.Bold);Text("${wallet.daysLeft(day)} von 30 Tagen verbleibend · 70 Nova täglich",color=muted,fontSize=12.sp)};Badge("AKTIV")}
            // The button is enabled only while canClaimDaily is true for today. The
            // already-claimed note below appears under exactly the opposite condition.
            PrimaryButton("Nova erhalten",{model.claimDailyReward()},enabled=wallet.canClaimDaily(day))
            if(!wallet.canClaimDaily(day)) Text("Heute bereits abgeholt",color=peach,fontSize=13.sp,fontWeight=FontWeight.Bold)
        }}
        Hint("Lokales Testguthaben ohne Geldwert. Der Startbonus beträgt bei neuen lokalen Profilen 30 Nova.")
    }
}

/**
 * active comes from hasPass for today and drives the badge text, the expiry line and the
 * activation button together.
 */
@Composable
fun PassScreen(model: AppModel, back:()->Unit){
    val wallet=model.data.wallet; val day=LocalDate.now(); val active=wallet.hasPass(day)
    Page("Astra Pass",back){
    Box(Modifier.fillMaxWidth().height(210.dp).clip(RoundedCornerShape(18.dp))){
        Image(painterResource(R.drawable.bg_subscribe_astra_pass),null,
            Modifier.fillMaxSize(),contentScale=ContentScale.Crop)
        Column(Modifier.align(Alignment.Center),horizontalAlignment=Alignment.CenterHorizontally,
            verticalArrangement=Arrangement.spacedBy(14.dp)){
            Badge(if(active)"LOKALE DEMO AKTIV" else "LOKALE VORSCHAU")
            Text("ASTRA PASS",fontSize=34.sp,fontWeight=FontWeight.ExtraBold)
            Text("Bis zu 3.500 Nova pro Monat",fontSize=16.sp)
        }
    }
    // Static title and description pairs, destructured in forEach into one panel each.
    val features=listOf(
        "1.400 Nova sofort" to "Wird beim Start deines lokalen Demo-Passes gutgeschrieben.",
        "Täglich 70 Nova" to "Erhalte 30 Tage lang täglich 70 Nova.",
        "Unbegrenzte Personas" to "Erstelle für jede Geschichte eine neue Version von dir.",
        "Globales Gedächtnis" to "Lege Chat-Einstellungen für alle Charaktere fest."
    )
    features.forEach{(t,d)->
        Surface(Modifier.fillMaxWidth(),shape=RoundedCornerShape(14.dp),color=panel){
            Column(Modifier.padding(14.dp),verticalArrangement=Arrangement.spacedBy(6.dp)){
                Text("✓ $t",fontWeight=FontWeight.Bold); Text(d,color=muted,fontSize=13.sp)
            }
        }
    }
    Hint("Die sichtbaren Leistungsnamen entsprechen der geprüften Originalansicht. Hier wird nur eine lokale Demo aktiviert; es entsteht kein Abo. Personas und Gedächtnis sind im Nachbau auch ohne Pass verfügbar.")
    // passUntil is shown through its string form, and only while the pass counts as active for
    // today.
    if(active) Text("Demo gültig bis ${wallet.passUntil}",color=muted)
    // Activation is offered only when no pass is active today. Once active, the button stays
    // disabled until hasPass turns false.
    PrimaryButton(if(active)"Demo aktiv" else "30-Tage-Demo aktivieren",{model.activatePass()},enabled=!active)
    }
}

/**
 * Lists wallet entries in their stored order. With no entries, only the empty state follows the
 * badge.
 */
@Composable
fun BillingScreen(model: AppModel, back:()->Unit)=Page("Transaktionsverlauf",back){
    Badge("LOKALE TESTBUCHUNGEN")
    if(model.data.wallet.entries.isEmpty()) EmptyState("Noch keine Buchungen","Belohnungen, Geschenke und Antworten erscheinen hier.")
    model.data.wallet.entries.forEach{Row(Modifier.fillMaxWidth().padding(vertical=8.dp),verticalAlignment=Alignment.CenterVertically){
        // time is treated as epoch milliseconds through Date and formatted with the German locale
        // as day.month.year · hour:minute on a 24-hour clock.
        Column(Modifier.weight(1f)){Text(it.label);Hint(SimpleDateFormat("dd.MM.yyyy · HH:mm",Locale.GERMANY).format(Date(it.time)))}
        // Positive amounts get a plus sign and the highlight color, while zero and negative
        // amounts show unchanged in the muted color: 70 becomes +70 and -5 stays -5.
        Text(("${if(it.amount>0)"+" else ""}${it.amount}"),color=if(it.amount>0)peach else muted,fontWeight=FontWeight.Bold)
    }}
}

/**
 * Static text screens whose only action is back.
 */
@Composable fun PrivacyScreen(back:()->Unit)=Page("Datenschutz",back){Text("Chats, lokale Profilbilder, Entwürfe, Einstellungen und Guthabenbuchungen bleiben auf diesem Gerät. Rollenspiel-Anfragen werden nur an den von dir konfigurierten lokalen Ollama-Endpunkt gesendet.")}
@Composable fun AboutScreen(back:()->Unit)=Page("Über diesen Nachbau",back){Text("Cuddmi Lokal 0.11.0 ist eine lokale Android-Neuinterpretation der öffentlich nachgestellten Cuddmi-Rollenspiel-Oberfläche. Originalmarken, Charaktere und Ablaufdaten werden frei gestaltet.");Text("Verbunden wird ausschließlich ein in Einstellungen → Lokale KI konfigurierter Ollama-Endpunkt.")}
