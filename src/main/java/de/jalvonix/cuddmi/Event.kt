/*
 * Runs a time-limited event: daily check-ins grant free spins, a prize wheel draws gifts with a
 * camera chance that rises with misses, and packs and moments can be claimed or edited only while
 * the event is active. Event functions are extensions on AppData or EventState that check
 * preconditions with require and return updated copies instead of mutating. Activity is judged per
 * UTC calendar day. settleEvent ranks chats into awards once the end instant has passed, and
 * newLocalEvent settles and archives the current event before starting a new one.
 */
package de.jalvonix.cuddmi

import java.time.Duration
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneOffset
import java.time.temporal.ChronoUnit
import kotlin.math.floor
import kotlin.math.pow
import kotlin.math.sign
import kotlin.random.Random

val eventEndsAt: Instant = Instant.parse("2026-11-08T00:00:00Z")
val eventDailyRewards = listOf(1, 1, 1, 1, 2, 2, 2)
/**
 * Order defines the wheel segments: eight entries give 45 degrees each, and the blank entry is the
 * empty segment.
 */
val eventWheelGifts = listOf("letter", "heart", "fairytale", "camera", "", "pumpkin", "mood", "ghost")
/**
 * Weights are relative, not percentages; both eventProbabilities and drawPrize divide by their
 * sum. The camera is absent here because it is drawn separately.
 */
val eventWeights = listOf(
    Triple("letter", 1, 15.9856), Triple("letter", 2, 0.4496), Triple("letter", 5, 0.0799),
    Triple("heart", 1, 19.4824), Triple("heart", 2, 0.5495), Triple("heart", 5, 0.1199),
    Triple("fairytale", 1, 15.9856), Triple("fairytale", 2, 0.4496), Triple("fairytale", 5, 0.0799),
    Triple("", 0, 4.9855),
    Triple("pumpkin", 1, 10.4905), Triple("pumpkin", 2, 0.2498), Triple("pumpkin", 5, 0.05),
    Triple("mood", 1, 19.4824), Triple("mood", 2, 0.5495), Triple("mood", 5, 0.1199),
    Triple("ghost", 1, 10.4905), Triple("ghost", 2, 0.2498), Triple("ghost", 5, 0.05),
)

fun utcDay(): LocalDate = LocalDate.now(ZoneOffset.UTC)
/**
 * The ends date is exclusive: the event stops at midnight UTC at the start of that day.
 */
fun EventState.endInstant(): Instant = LocalDate.parse(ends).atStartOfDay().toInstant(ZoneOffset.UTC)

/**
 * Uses fixed dates, independent of any EventState, and includes both boundary days.
 */
fun eventActive(day: LocalDate = utcDay()): Boolean =
    !day.isBefore(LocalDate.of(2026, 10, 17)) && !day.isAfter(LocalDate.of(2026, 11, 7))

/**
 * Start day inclusive, end day exclusive, and a settled event is never active.
 */
fun EventState.active(day: LocalDate = utcDay()): Boolean =
    settledAt == 0L && !day.isBefore(LocalDate.parse(starts)) && day < LocalDate.parse(ends)

fun wheelPrizeAngle(prize: EventPrize): Float {
    val segment = 360f / eventWheelGifts.size
    // Fails for any gift that is not on the wheel.
    val index = eventWheelGifts.indexOf(prize.giftId).also { require(it >= 0) }
    // Within a segment, the quantity picks the left, middle or right slot.
    val inset = if (prize.giftId == "camera" || prize.giftId.isBlank()) 0f else when (prize.quantity) {
        1 -> -15f; 2 -> 0f; 5 -> 15f; else -> error("Ungültige Gewinnmenge")
    }
    return index * segment + inset
}

fun nextWheelRotation(previous: Float, prize: EventPrize): Float {
    // At least four full turns past the previous position, then stop on the prize.
    val turns = (floor(previous / 360f) + 4f) * 360f
    val target = -wheelPrizeAngle(prize) % 360f
    // 360f.sign is 1, so negative targets are shifted into [0, 360). Example: previous 500,
    // pumpkin quantity 1: turns (1 + 4) * 360 = 1800, target -210, offset 150, result 1950.
    val offset = if (target == 0f || target.sign == 360f.sign) target else target + 360f
    return turns + offset
}

fun eventCountdown(now: Instant, event: EventState = EventState()): String {
    val start = LocalDate.parse(event.starts).atStartOfDay().toInstant(ZoneOffset.UTC)
    val end = event.endInstant()
    if (!now.isBefore(end)) return "Aktion beendet"
    val targetBeforeStart = now.isBefore(start)
    val target = if (targetBeforeStart) start else end
    // Counts to the start before the event and to the end afterwards. Example: 1501 minutes gives
    // "1 T. 1 Std. 1 Min.".
    val minutes = Duration.between(now, target).toMinutes().coerceAtLeast(0)
    val days = minutes / 1_440
    val hours = (minutes / 60) % 24
    val restMinutes = minutes % 60
    val prefix = if (targetBeforeStart) "Beginn in" else "Noch"
    return "$prefix $days T. $hours Std. $restMinutes Min."
}

fun EventState.checkIn(day: LocalDate): EventState {
    require(active(day)) { "Diese Aktion ist beendet." }
    // One check-in per UTC day, at most seven in total. The reward index is the count before
    // incrementing, so the fifth check-in grants 2 spins.
    require(lastCheckIn != day.toString() && checkIns < eventDailyRewards.size) { "Die Belohnung ist bereits abgeholt." }
    return copy(checkIns = checkIns + 1, lastCheckIn = day.toString(), freeSpins = freeSpins + eventDailyRewards[checkIns])
}

// Pity curve: the camera chance grows cubically with the misses since the last camera.
fun cameraChance(misses: Int): Double {
    // Misses are capped at 99: 0 misses gives 0.001, and 99 gives 1.0, a certain camera. Example:
    // 50 misses gives about 0.001 + 0.999 * 0.129, roughly 0.130.
    val progress = misses.coerceIn(0, 99) / 99.0
    return 0.001 + 0.999 * progress.pow(3)
}

fun eventProbabilities(misses: Int): List<Pair<EventPrize, Double>> {
    val camera = cameraChance(misses)
    val other = eventWeights.sumOf { it.third }
    // The non-camera probability (1 - camera) is split in proportion to the weights, so the list
    // sums to 1.
    return listOf(EventPrize("camera", 1) to camera) + eventWeights.map { (giftId, quantity, weight) ->
        EventPrize(giftId, quantity) to (1 - camera) * weight / other
    }
}

fun drawPrize(misses: Int, random: Random = Random.Default): EventPrize {
    // This two-stage draw yields the same distribution that eventProbabilities lists.
    if (random.nextDouble() < cameraChance(misses)) return EventPrize("camera", 1)
    var value = random.nextDouble() * eventWeights.sumOf { it.third }
    for ((giftId, quantity, weight) in eventWeights) {
        value -= weight
        if (value < 0) return EventPrize(giftId, quantity)
    }
    // Reached only if floating-point rounding leaves value at or above zero after subtracting
    // every weight.
    return EventPrize("", 0)
}

fun AppData.spinEvent(count: Int, day: LocalDate = utcDay(), random: Random = Random.Default, walletDay: LocalDate = LocalDate.now()): AppData {
    require(event.active(day)) { "Diese Aktion ist beendet." }
    require(count == 1 || count == 10)
    // A free spin applies only to a single spin. A ten-spin always costs 45 instead of 50.
    val usesFree = count == 1 && event.freeSpins > 0
    val cost = if (usesFree) 0 else if (count == 1) 5 else 45
    val afterPayment = if (cost > 0) wallet.spend(cost, "Verhexte Herzen · $count Drehungen · lokal", walletDay) else wallet
    var misses = event.misses
    // misses is carried through the batch, so a camera resets the pity curve for the remaining
    // spins of the same batch.
    val resultsAndGifts = (1..count).map {
        val prize = drawPrize(misses, random)
        misses = if (prize.giftId == "camera") 0 else misses + 1
        prize
    }
    val updatedInventory = inventory.toMutableMap().apply {
        // Blank prizes add nothing to the inventory. Repeated gifts accumulate their quantities.
        resultsAndGifts.forEach { p -> if (p.giftId.isNotBlank()) put(p.giftId, getOrDefault(p.giftId, 0) + p.quantity) }
    }
    return copy(
        wallet = afterPayment,
        inventory = updatedInventory,
        event = event.copy(
            freeSpins = event.freeSpins - if (usesFree) 1 else 0, misses = misses,
            spins = event.spins + count, lastPrizes = resultsAndGifts,
        ),
    )
}

fun AppData.claimEventPack(amount: Int, day: LocalDate = utcDay()): AppData {
    require(event.active(day)) { "Diese Aktion ist beendet." }
    require(amount in listOf(1_000, 4_000, 20_000)) { "Unbekanntes Paket." }
    // Each of the three packs can be claimed once per event.
    require(amount !in event.claimedPacks) { "Dieses Paket wurde bereits abgeholt." }
    return copy(
        wallet = wallet.copy(
            permanent = wallet.permanent + amount,
            entries = listOf(Entry(label = "Event-Paket · $amount Test-Nova · kostenlos", amount = amount)) + wallet.entries,
        ),
        event = event.copy(claimedPacks = event.claimedPacks + amount),
    )
}

fun AppData.likeEventMoment(id: String, day: LocalDate = utcDay()): AppData {
    require(event.active(day)) { "Nach Aktionsende sind keine neuen Bewertungen möglich." }
    // Toggles liked. An unknown id leaves every moment unchanged.
    return copy(moments = moments.map { if (it.id == id) it.copy(liked = !it.liked) else it })
}

fun AppData.saveEventMoment(imageId: String, characterId: String, caption: String, day: LocalDate = utcDay()): AppData {
    require(event.active(day)) { "Nach Aktionsende können keine Momente hinzugefügt oder bearbeitet werden." }
    // One moment per imageId. A new moment is prepended, while an edit changes only the caption
    // and keeps the original characterId.
    val existing = moments.find { it.imageId == imageId }
    val updated = if (existing == null) {
        listOf(Moment(imageId = imageId, characterId = characterId, caption = caption.take(2_000))) + moments
    } else moments.map { if (it.id == existing.id) it.copy(caption = caption.take(2_000)) else it }
    return copy(moments = updated)
}

/**
 * Ranks above 50, or below 1, map to tier 0.
 */
fun awardTier(rank: Int): Int = when (rank) { 1 -> 1; 2 -> 2; 3 -> 3; in 4..10 -> 4; in 11..50 -> 5; else -> 0 }

/**
 * The bubble shows only on messages at or after settlement, and only for chats ranked in the top
 * three of some category.
 */
fun EventState.hasChatBubble(chatId: String, messageTime: Long): Boolean =
    settledAt > 0 && messageTime >= settledAt && awards.any { it.chatId == chatId && it.rank <= 3 }

fun AppData.hasEventBubble(chatId: String, time: Long): Boolean =
    (archivedEvents + event).any { e -> e.hasChatBubble(chatId, time) }

fun AppData.newLocalEvent(title: String, starts: String, ends: String): AppData {
    val startDate = LocalDate.parse(starts)
    val endDate = LocalDate.parse(ends)
    // Requires a trimmed title of 1 to 60 characters and a span of 1 to 366 days, with the end
    // date exclusive.
    require(title.trim().length in 1..60 && endDate > startDate && ChronoUnit.DAYS.between(startDate, endDate) <= 366) { "Gib einen Titel und einen Zeitraum von 1 bis 366 Tagen ein." }
    // Passing the current end instant as now means the old event is settled, unless it already
    // was, before it is archived.
    val settled = settleEvent(event.endInstant())
    val archives = settled.archivedEvents + settled.event
    return settled.copy(
        event = EventState(id = newId(), title = title.trim(), starts = starts, ends = ends),
        archivedEvents = archives,
    )
}

fun eventRankings(scores: Map<String, Int>, chats: List<Chat>, includeRemoved: Boolean = false): List<EventRank> {
    // Scores of zero or below are dropped. So are chats no longer in the list, unless
    // includeRemoved is set.
    val eligible = scores.filter { (chatId, score) ->
        score > 0 && (includeRemoved || chats.any { it.id == chatId })
    }
    // Orders by descending score, breaking ties by ascending chat id. Example: scores 10, 10 and 7
    // get ranks 1, 1 and 3.
    val comparator = Comparator<Pair<String, Int>> { left, right -> right.second.compareTo(left.second) }
        .thenComparator { left, right -> left.first.compareTo(right.first) }
    val ordered = eligible.toList().sortedWith(comparator)
    // Equal scores share a rank: one plus the number of strictly higher scores.
    return ordered.map { (chatId, score) ->
        EventRank(chatId, score, 1 + eligible.count { it.value > score })
    }
}

fun AppData.settleEvent(now: Instant = Instant.now()): AppData {
    // Idempotent: the data is unchanged before the end instant or once settledAt is set.
    if (now.isBefore(event.endInstant()) || event.settledAt > 0) return this
    val categories = listOf("Punkte" to event.relationshipScores, "Geschenke" to event.giftScores)
    // Awards are computed per category for ranks up to 50. Ties can push a category past 50
    // awards.
    val awards = categories.flatMap { (category, scores) ->
        eventRankings(scores, chats).filter { it.rank <= 50 }.map { ranking ->
            EventAward(ranking.chatId, category, ranking.rank, awardTier(ranking.rank))
        }
    }
    val chatIds = chats.map { it.id }.toSet()
    // Scores are pruned to existing chats only after awards are computed, and unused free spins
    // are cleared.
    val settled = event.copy(
        freeSpins = 0,
        relationshipScores = event.relationshipScores.filterKeys { it in chatIds },
        giftScores = event.giftScores.filterKeys { it in chatIds },
        settledAt = now.toEpochMilli(),
        awards = awards,
    )
    return copy(event = settled)
}
