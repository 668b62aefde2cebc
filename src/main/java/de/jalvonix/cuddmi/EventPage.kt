/*
 * Draws the full-screen event page: a header with the tab bar, the prize wheel with its spin
 * controls, a lower section that depends on the tab, and a set of modal panels. Every screen flag
 * lives in local Compose state, while all event data is read from model.data.event and changed
 * only through model calls. A spin runs in a fixed order: model.eventSpin, then a new wheel angle,
 * then the optional animation wait, then the result panel. A ticking clock recomputes the UTC day,
 * and once the event is found inactive it is settled.
 */
package de.jalvonix.cuddmi

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneOffset
import java.util.Locale
import kotlinx.coroutines.delay

/**
 * The go callback is passed on to the rankings and moments lists, and back is called by the back
 * icon.
 */
@Composable
fun EventScreen(model:AppModel, go:(String)->Unit, back:()->Unit) {
  // These flags use rememberSaveable, so the open tab, open panels and any spin in progress
  // survive activity recreation. The feedback flag uses plain remember, so it is lost on
  // recreation.
  var tab by rememberSaveable{mutableStateOf("Drehen")}
  var rules by rememberSaveable{mutableStateOf(false)}
  var result by rememberSaveable{mutableStateOf(false)}
  val bonusState=rememberSaveable{mutableStateOf(false)};var bonus by bonusState
  var feedback by remember{mutableStateOf(false)}
  val packsState=rememberSaveable{mutableIntStateOf(0)};var packs by packsState
  var spinning by rememberSaveable{mutableStateOf(false)}
  var wheelRotation by rememberSaveable{mutableFloatStateOf(0f)}
  val event=model.data.event
  // The animation runs for 1800 ms, or 0 ms when skipping is on, so the wheel then jumps straight
  // to its target angle.
  val rotation by animateFloatAsState(wheelRotation,tween(if(event.skipAnimation)0 else 1800),label="Glücksrad")
  // Yields a fresh Instant every second, so the countdown and the active check recompose without
  // any user input.
  val now by produceState(Instant.now()){while(true){value=Instant.now();delay(1000)}}
  // The day is taken at UTC, which matches the midnight UTC day change stated in the rules panel.
  val today=now.atOffset(ZoneOffset.UTC).toLocalDate(); val active=event.active(today)
  // Keyed on active, so it runs on first composition if the event is already over, and again
  // whenever active becomes false.
  LaunchedEffect(active){if(!active)model.settleEvent()}
  // Waits 1850 ms, 50 ms longer than the wheel tween, so the result panel opens only after the
  // wheel has stopped. With skipping on, both times are zero.
  LaunchedEffect(spinning){if(spinning){delay(if(event.skipAnimation)0L else 1850L);spinning=false;result=true}}
  Box(Modifier.fillMaxSize().background(Color(0xFF060C1D))){Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()),horizontalAlignment=Alignment.Start){
    // matchParentSize lets the background image stretch to the column's height without affecting
    // the layout's size.
    Box(Modifier.fillMaxWidth()){Image(painterResource(R.drawable.event_castle),null,Modifier.matchParentSize(),contentScale=ContentScale.FillBounds); Column(Modifier.fillMaxWidth().padding(horizontal=12.dp),horizontalAlignment=Alignment.CenterHorizontally){
      Row(Modifier.fillMaxWidth().padding(top=4.dp),horizontalArrangement=Arrangement.Start,verticalAlignment=Alignment.CenterVertically){RoundIcon("Zurück",R.drawable.icon_chat_back,onClick=back);Spacer(Modifier.weight(1f)); TextButton({rules=true},colors=ButtonDefaults.textButtonColors(containerColor=Color(0xB21A143A))){Text("")}; TextButton({feedback=true},Modifier.semantics{contentDescription="Event-Rückmeldung"}){Text("")}}
      Image(painterResource(R.drawable.event_title),"Verhexte Herzen",Modifier.fillMaxWidth().aspectRatio(3.25f),contentScale=ContentScale.FillBounds)
      // The event title is shown as text only when it differs from the one already drawn in the
      // title image.
      if(event.title!="Verhexte Herzen")Text(event.title,fontSize=22.sp,fontWeight=FontWeight.Bold)
      Text("An Halloween kommen Herzen sich näher",color=Color(0xFFFFD178),fontSize=12.sp,fontStyle=FontStyle.Italic,textAlign=TextAlign.Center)
      Text(eventCountdown(now,event),Modifier.padding(vertical=4.dp),color=Color(0xFFDFD5FF),fontSize=12.sp)
      // Each tab button is highlighted when it matches tab. Clicking only changes tab, which
      // switches both the header block below and the lower section.
      Row(Modifier.fillMaxWidth().clip(RoundedCornerShape(28.dp)).background(Color(0xB26A49BA)).border(1.dp,Color(0xFF8C71B6),RoundedCornerShape(28.dp)),horizontalArrangement=Arrangement.SpaceEvenly,verticalAlignment=Alignment.Top){for(t in listOf("Ranglisten","Drehen","Momente"))TextButton({tab=t},Modifier.weight(1f).heightIn(48.dp),colors=ButtonDefaults.textButtonColors(containerColor=if(tab==t)peach else Color.Transparent,contentColor=if(tab==t)Color(0xFF522101)else Color.White)){Text(t,fontSize=13.sp,fontWeight=FontWeight.Bold)}}
      if(tab=="Drehen"){
        // Writes skipAnimation into the model through model.change. It is disabled during a spin,
        // so the animation time cannot change in the middle of one.
        Row(Modifier.fillMaxWidth(),horizontalArrangement=Arrangement.End,verticalAlignment=Alignment.CenterVertically){Text("Animation überspringen",color=Color(0xFFE4DAF7),fontSize=12.sp);Switch(event.skipAnimation,{skip->model.change{it.copy(event=it.event.copy(skipAnimation=skip))}},Modifier.height(34.dp).graphicsLayer{scaleX=.7f;scaleY=.7f}.semantics{contentDescription="Animation überspringen"},enabled=!spinning)}
        Image(painterResource(R.drawable.event_crown),null,Modifier.fillMaxWidth(.68f).aspectRatio(4.5f),contentScale=ContentScale.FillBounds)
        EventWheel(rotation,Modifier.fillMaxWidth())
        // Example: with misses = 37 the text reads 63 spins, and the bar below is filled to 0.37.
        Text("Mitternachtskamera spätestens nach ${100-event.misses} Drehungen",Modifier.padding(top=8.dp),color=Color(0xFFFFDFB3),fontSize=12.sp,textAlign=TextAlign.Center)
        LinearProgressIndicator({(event.misses/100f)},Modifier.fillMaxWidth(.62f).padding(vertical=8.dp).height(7.dp).clip(RoundedCornerShape(8.dp)),color=Color(0xFFB779FF),trackColor=Color(0xFF301D55))
        // Both buttons need the event to be active, no spin running and no result panel open, and
        // the click repeats these checks. The wheel moves only if model.eventSpin(n) returns true.
        // The target prize is read from model.data.event again, because the captured event value
        // was read before the spin. With skipping on, the panel opens at once. Otherwise spinning
        // starts the timed effect. The single-spin label reads Freispiel while free spins remain.
        Row(Modifier.fillMaxWidth().padding(vertical=8.dp),horizontalArrangement=Arrangement.spacedBy(10.dp),verticalAlignment=Alignment.Top){for(n in listOf(1,10)){Button({if(!spinning&&!result&&model.eventSpin(n)){wheelRotation=nextWheelRotation(wheelRotation,model.data.event.lastPrizes.last());if(event.skipAnimation)result=true else spinning=true}},Modifier.weight(1f).heightIn(62.dp),enabled=active&&!spinning&&!result,shape=RoundedCornerShape(30.dp),colors=ButtonDefaults.buttonColors(containerColor=if(n==1)peach else Color(0xFF9852F5),contentColor=Color.White),border=BorderStroke(2.dp,Color(if(n==1)0xFFFFD384 else 0xFFCF9EFF))){Column(horizontalAlignment=Alignment.CenterHorizontally){Text("$n-mal drehen",fontSize=18.sp,fontWeight=FontWeight.Bold);Text(if(n==1&&event.freeSpins>0)"Freispiel" else "${if(n==1)5 else 45} Nova",fontSize=12.sp)}}}}
        Text(if(active)"${event.freeSpins} Freispiele · ${event.spins} Drehungen" else "Aktion beendet · Freispiele verfallen",color=Color(0xFFD8C8EC),fontSize=12.sp)
        // Reopens the panel for the latest prizes. It exists only once some prizes are stored and
        // is disabled during a spin.
        if(event.lastPrizes.isNotEmpty())TextButton({result=true},enabled=!spinning){Text("")}
        Spacer(Modifier.height(32.dp))
      }else Spacer(Modifier.height(20.dp))
    }}
    // The lower section switches on the tab: the packs and the daily bonus entry for Drehen, the rankings for
    // Ranglisten, and the moments list for every other value.
    Column(Modifier.padding(16.dp),verticalArrangement=Arrangement.spacedBy(14.dp),horizontalAlignment=Alignment.Start){if(tab=="Drehen"){Surface(shape=RoundedCornerShape(22.dp),color=Color(0xFF141333),border=BorderStroke(1.dp,Color(0xFF4B428C))){Packs(event,active,bonusState,packsState)};Hint("Deine Geschenke, Punkte und Test-Nova bleiben auf diesem Gerät. Es wird kein Geld ausgegeben.")}else if(tab=="Ranglisten")EventRankings(model,go,active) else{Hint("Deine Kamerafotos sind nur auf diesem Gerät sichtbar.");MomentsList(model,go)}}
  }}
  // Prizes are laid out three per row, and short rows are padded with weighted spacers. Example:
  // 10 prizes give rows of 3, 3, 3 and 1, and the last row gets two spacers so its card keeps a
  // third of the width.
  if(result)EventPanel("Deine Gewinne",{result=false}){for(row in event.lastPrizes.chunked(3))Row(horizontalArrangement=Arrangement.spacedBy(6.dp)){for(p in row)EventRewardCard(p,Modifier.weight(1f));repeat(3-row.size){Spacer(Modifier.weight(1f))}};Text(if(event.lastPrizes.any{it.giftId.isNotEmpty()})"Die Geschenke wurden deinem Bestand hinzugefügt."else"Diesmal war leider kein Geschenk dabei.",color=muted,fontSize=13.sp);PrimaryButton("Weiter",{result=false})}
  // The seven days are split into rows for days 0–3 and 4–6. Day index 6 gets weight 2, so the
  // second row's weights add up to 4, like the first row's. The day at index checkIns is outlined
  // as the next one to claim, and lower indexes show as claimed. The button label and enabled
  // state make the same checks in the same order: the event is active, fewer than 7 check-ins, and
  // lastCheckIn is not today's UTC day.
  if(bonus)EventPanel("Tagesbonus",{bonus=false}){Row(horizontalArrangement=Arrangement.Start,verticalAlignment=Alignment.CenterVertically){GiftArt("pumpkin",Modifier.size(70.dp));Text("An 7 Tagen einchecken,\n10 Freispiele erhalten!",fontWeight=FontWeight.Bold)};for(part in listOf(0..3,4..6))Row(horizontalArrangement=Arrangement.spacedBy(6.dp),verticalAlignment=Alignment.Top){for(i in part)Column(Modifier.weight(if(i==6)2f else 1f).clip(RoundedCornerShape(12.dp)).border(1.dp,if(i==event.checkIns)peach else Color(0xFF68518F),RoundedCornerShape(12.dp)).padding(6.dp),horizontalAlignment=Alignment.CenterHorizontally){Text("Tag ${i+1}",fontSize=12.sp);Image(painterResource(R.drawable.event_token),null,Modifier.size(48.dp));Text(if(i<event.checkIns)"✓ Abgeholt" else "×${eventDailyRewards[i]}",color=if(i<event.checkIns)peach else Color.White,fontSize=12.sp)}};PrimaryButton(if(!active)"Aktion beendet" else if(event.checkIns>=7)"Alles abgeholt" else if(event.lastCheckIn==de.jalvonix.cuddmi.utcDay().toString())"Heute abgeholt" else "Abholen",{model.eventCheckIn()},enabled=active&&event.checkIns<7&&event.lastCheckIn!=de.jalvonix.cuddmi.utcDay().toString());Hint("Freispiele werden zuerst für einzelne Drehungen verwendet und verfallen bei Aktionsende. Verpasste Tage setzen deinen Fortschritt nicht zurück.")}
  // The dialog shows while packs is positive. Confirming clears packs and posts the notice only
  // when model.eventPack returns true, so a failed call leaves the dialog open.
  if(packs>0)AlertDialog(onDismissRequest={packs=0},confirmButton={TextButton({if(model.eventPack(packs)){packs=0;model.notice="Test-Nova gutgeschrieben"}}){Text("")}},dismissButton={TextButton({packs=0}){Text("")}},title={Text("$packs Test-Nova")},text={Text("")})
  // The end date is shown one day earlier, so the stored end is treated as exclusive. The odds
  // rows come from eventProbabilities(event.misses). A gift with no catalog entry is shown as Kein
  // Preis, and the quantity suffix appears only when it is above zero. Locale.GERMANY gives a
  // comma as the decimal mark, so a probability of 0.0125 prints as 1,2500 %.
  if(rules)EventPanel("Teilnahmeregeln",{rules=false}){Text("${event.starts} bis ${LocalDate.parse(event.ends).minusDays(1)} · Tageswechsel um 00:00 UTC.",fontWeight=FontWeight.Bold);Text("Checke an sieben Tagen ein und erhalte zehn Freispiele: an Tag 1–4 jeweils eines, an Tag 5–7 jeweils zwei. Verpasste Tage setzen den Fortschritt nicht zurück.");Text("Ein Dreh kostet 5 Test-Nova, zehn Drehungen kosten 45. Freispiele gelten zuerst für einzelne Drehungen. Die Gewinne landen sofort in deiner Geschenktasche.");Text("Die Kamera kommt spätestens beim 100. Dreh. Jeder Dreh zählt, auch Freispiele und Nieten. Nach einer Kamera beginnt die Garantie neu; Zehnerpakete werden der Reihe nach ausgewertet.");Text("Gewinnchancen für den nächsten Dreh",fontWeight=FontWeight.Bold);for((p,probability)in eventProbabilities(event.misses))Row(Modifier.fillMaxWidth(),horizontalArrangement=Arrangement.Start,verticalAlignment=Alignment.CenterVertically){GiftArt(p.giftId,Modifier.size(27.dp));Text("${giftsCatalog.firstOrNull{it.id==p.giftId}?.name?:"Kein Preis"}${if(p.quantity>0)" ×${p.quantity}"else""}",Modifier.weight(1f),fontSize=12.sp);Text("%.4f %%".format(Locale.GERMANY,probability*100),fontSize=12.sp)};Text("Die lokale Kamerachance steigt mit jedem Fehlversuch. Die übrigen Chancen sinken proportional. Die Anstiegskurve ist eine eigene lokale Regel; Grundgewichte und Garantie folgen der Vorlage.",color=muted,fontSize=12.sp);Text("Die Kamera erzeugt ein Foto mit deiner lokalen Bild-KI. Mehrere Kameras in einem Sendevorgang erzeugen ein Foto. Geschenke bleiben nach dem Event nutzbar.");Text("Beziehungen: während der Aktion verdiente Punkte je Chat. Geschenke: gesendete Kürbis-Anhänger und Halloween-Geister je Chat. Die Ranglisten enthalten nur deine eigenen Chats.");Text("Nach Aktionsende sind Einchecken, Drehen, Eventpakete, neue Momente, Änderungen an Bildunterschriften und neue Likes geschlossen. Vorhandene Fotos bleiben lesbar, speicherbar und ausblendbar.");PrimaryButton("Verstanden",{rules=false})}
  if(feedback)FeedbackSheet(model,"","event",{feedback=false})
}
/**
 * Turns off the platform default width so the panel can take 93% of the window width, capped at
 * 480 dp, and at most 680 dp of height. dismiss is called on back or outside taps, and content is
 * placed below the title in a Column that scrolls when it is taller than the panel.
 */
@Composable private fun EventPanel(title:String,dismiss:()->Unit,content:@Composable ColumnScope.()->Unit){Dialog(dismiss,DialogProperties(usePlatformDefaultWidth=false)){Surface(Modifier.fillMaxWidth(.93f).widthIn(max=480.dp).heightIn(max=680.dp),RoundedCornerShape(26.dp),color=Color(0xFF20123D),border=BorderStroke(2.dp,Color(0xFF7851C4))){Column(Modifier.verticalScroll(rememberScrollState()).padding(16.dp)){Text(title,fontWeight=FontWeight.Bold,fontSize=18.sp);content()}}}}
