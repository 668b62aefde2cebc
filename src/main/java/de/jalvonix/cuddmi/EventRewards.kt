/*
 * Renders the local event screen, where a three-way board switch chooses between the points
 * ranking, the gift ranking and the rewards overview. Both rankings come from eventRankings over
 * one of the event's score sets and the chat list. Each ranking row and each award links to its
 * chat through go with a "chat:<id>" route. The rewards view lists the settled awards and, through
 * model.change, records once that they were seen.
 */
package de.jalvonix.cuddmi

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Fixed tier table in display order. Only the first three places carry a chat bubble, which
 * controls both the description text and the bubble preview below.
 */
val eventRewardTiers = listOf(
    EventRewardTier(1, "Platz 1", bubble = true),
    EventRewardTier(2, "Platz 2", bubble = true),
    EventRewardTier(3, "Platz 3", bubble = true),
    EventRewardTier(4, "Platz 4–10", bubble = false),
    EventRewardTier(5, "Platz 11–50", bubble = false)
)

@Composable
fun EventRankings(model: AppModel, go: (String) -> Unit, active: Boolean) {
    // The selected board survives configuration changes through rememberSaveable. These strings
    // are both the ChoiceRow labels and the values compared below, so they must stay identical.
    var board by rememberSaveable { mutableStateOf("Punkte") }
    val event = model.data.event
    val boardChoices = listOf("Punkte", "Geschenke", "Belohnungen")
    ChoiceRow(boardChoices, board) { board = it }
    // Opening the rewards tab after settlement marks the rewards as seen.
    LaunchedEffect(board, event.settledAt) {
        // The effect is keyed on board and settledAt, so the check reruns when the tab changes or
        // when settlement arrives. The rewardsSeen guard stops the same change from being written
        // again on later reruns.
        if (board == "Belohnungen" && event.settledAt > 0L && !event.rewardsSeen) {
            model.change { data -> data.copy(event = data.event.copy(rewardsSeen = true)) }
        }
    }

    if (board == "Belohnungen") {
        Text("Eventbelohnungen", fontSize = 22.sp, fontWeight = FontWeight.Bold)
        Hint(
            "Die Wertung erfolgt getrennt für Punkte und Geschenke. Nach Aktionsende erhältst du die passenden " +
                "Abzeichen einmal; eine Chat-Blase gilt für neue Nachrichten im jeweiligen Gewinnerchat."
        )
        // A settledAt of 0 means the event is not settled yet, so personal awards appear only
        // afterwards. The tier table below is shown in both cases.
        if (event.settledAt > 0L) {
            Text("Deine Auszeichnungen", color = peach, fontWeight = FontWeight.Bold)
            if (event.awards.isEmpty()) Hint("Diesmal wurde kein Platz mit einer Belohnung erreicht.")
            event.awards.forEach { award ->
                val chat = model.chat(award.chatId)
                Row(verticalAlignment = Alignment.CenterVertically) {
                    EventBadge(award.tier, Modifier.size(56.dp))
                    Text(
                        "${award.track} · Platz ${award.rank}\n${chat?.let { model.character(it.characterId)?.name } ?: "Gelöschter Chat"}",
                        modifier = Modifier.weight(1f),
                        fontSize = 12.sp
                    )
                    // Only awards whose chat still exists get a button to jump to it.
                    if (chat != null) TextButton(onClick = { go("chat:${chat.id}") }) { Text("Zum Chat") }
                }
            }
        }
        eventRewardTiers.forEach { tier ->
            Surface(shape = RoundedCornerShape(18.dp), color = Color(0xFF302054)) {
                Row(
                    Modifier
                        .fillMaxWidth()
                        .padding(12.dp),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                        Text(tier.title, fontWeight = FontWeight.Bold)
                        Text(
                            if (tier.bubble) "Exklusives Abzeichen und Chat-Blase" else "Exklusives Abzeichen",
                            color = muted,
                            fontSize = 12.sp
                        )
                    }
                    if (tier.bubble) EventBubblePreview(Modifier.size(56.dp))
                    EventBadge(tier.tier, Modifier.size(68.dp))
                }
            }
        }
        Hint("Lokale Auszeichnungen für deine eigenen Chats. Keine öffentliche Rangliste und keine Prämien eines Anbieters.")
        // Returning here keeps the rewards tab from also drawing the ranking list below.
        return
    }

    // The active flag only switches the heading between the running list and the final standing.
    // The list itself is built the same way in both cases.
    Text(if (active) "Lokale Rangliste" else "Lokaler Endstand", fontSize = 22.sp, fontWeight = FontWeight.Bold)
    Hint("Jedes Chatfenster wird separat gewertet. Bei Gleichstand gilt derselbe höhere Rang.")
    // Any board other than "Geschenke" (here only "Punkte") ranks by relationship scores.
    val scores = if (board == "Geschenke") event.giftScores else event.relationshipScores
    // The third argument tells eventRankings whether the event has been settled. Row order and
    // rank numbers are taken as it returns them.
    val rankings = eventRankings(scores, model.data.chats, event.settledAt > 0L)
    if (rankings.isEmpty()) {
        EmptyState("Noch keine Punkte", "Chatte mit einem Charakter oder sende ein Eventgeschenk.")
    }
    rankings.forEach { ranking ->
        val chat = model.chat(ranking.chatId)
        Surface(shape = RoundedCornerShape(16.dp), color = Color(0xFF24203C)) {
            Row(
                Modifier
                    .fillMaxWidth()
                    .clickable(enabled = chat != null) { go("chat:${ranking.chatId}") }
                    .padding(12.dp),
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text(ranking.rank.toString(), fontSize = 22.sp, color = peach)
                chat?.let { model.character(it.characterId) }?.let { Portrait(it, Modifier.size(42.dp)) }
                Column(Modifier.weight(1f)) {
                    Text(chat?.let { model.character(it.characterId)?.name } ?: "Gelöschter Chat")
                    if (chat != null) {
                        Text(
                            "Lv${relationshipLevel(model.data.pointsFor(chat.characterId))}",
                            fontSize = 12.sp,
                            color = muted
                        )
                    }
                }
                Text(ranking.score.toString(), fontWeight = FontWeight.Bold)
            }
        }
    }
}
