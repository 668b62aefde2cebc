/*
 * Converts event state to and from org.json objects, and collects every photo id that app data
 * refers to. Both directions use the same keys, so a key renamed in toJson must also be renamed in
 * toEvent. Reading tolerates missing keys by falling back to zeros, empty collections or fixed
 * defaults, and clamps counts into range. Malformed elements inside arrays still throw.
 */
package de.jalvonix.cuddmi

import java.time.LocalDate

import org.json.JSONArray
import org.json.JSONObject

private fun List<*>.json() = JSONArray(this)

private fun JSONObject.strings(key: String) = optJSONArray(key)?.let { array ->
    (0 until array.length()).map { array.getString(it) }
} ?: emptyList()

/**
 * getJSONObject throws JSONException when an element is not an object, so one bad element fails
 * the whole parse.
 */
private fun <T> JSONObject.list(key: String, f: (JSONObject) -> T) = optJSONArray(key)?.let { array ->
    (0 until array.length()).map { f(array.getJSONObject(it)) }
} ?: emptyList()

/**
 * Values that are negative or not numeric become 0, so {"a": -3, "b": "x"} reads as {a=0, b=0}.
 */
private fun JSONObject.ints(key: String) = optJSONObject(key)?.let { obj ->
    obj.keys().asSequence().associateWith { obj.optInt(it).coerceAtLeast(0) }
} ?: emptyMap()

private fun EventState.toJson() = JSONObject()
    .put("id", id).put("title", title).put("starts", starts).put("ends", ends)
    .put("checkIns", checkIns).put("lastCheckIn", lastCheckIn).put("free", freeSpins)
    .put("misses", misses).put("spins", spins).put("skipAnimation", skipAnimation)
    .put("settledAt", settledAt).put("rewardsSeen", rewardsSeen)
    .put("awards", awards.map { JSONObject().put("chat", it.chatId).put("track", it.track).put("rank", it.rank).put("tier", it.tier) }.json())
    .put("claimedPacks", JSONArray(claimedPacks.toList()))
    .put("relationship", JSONObject(relationshipScores))
    .put("gifts", JSONObject(giftScores))
    .put("prizes", lastPrizes.map { JSONObject().put("gift", it.giftId).put("quantity", it.quantity) }.json())

/**
 * Arguments are positional and must match the EventState constructor order. The require throws
 * unless ends is strictly after starts, and unparseable dates throw before that check.
 */
private fun JSONObject.toEvent() = EventState(
    optInt("checkIns").coerceIn(0, 7),
    optString("lastCheckIn"),
    optInt("free").coerceAtLeast(0),
    optInt("misses").coerceAtLeast(0),
    optInt("spins").coerceAtLeast(0),
    list("prizes") { EventPrize(it.getString("gift"), it.getInt("quantity")) },
    ints("relationship"), ints("gifts"), optBoolean("skipAnimation"),
    optJSONArray("claimedPacks")?.let { array -> (0 until array.length()).map { array.getInt(it) }.toSet() } ?: emptySet(),
    optLong("settledAt"),
    list("awards") { EventAward(it.getString("chat"), it.getString("track"), it.getInt("rank"), it.getInt("tier")) },
    optBoolean("rewardsSeen"),
    optString("id", "halloween-2026"), optString("title", "Verhexte Herzen"),
    optString("starts", "2026-10-17"), optString("ends", "2026-11-08"),
).also { require(LocalDate.parse(it.ends) > LocalDate.parse(it.starts)) }

// Photo ids used by messages, moments and "private:" character and persona images.
fun AppData.referencedPhotos() = (
    chats.flatMap { chat -> chat.messages.map { it.imageId } } +
        moments.map { it.imageId } +
        characters.map { it.image.takeIf { image -> image.startsWith("private:") }.orEmpty().removePrefix("private:") } +
        personas.map { it.image.takeIf { image -> image.startsWith("private:") }.orEmpty().removePrefix("private:") }
).filter(String::isNotBlank).toSet()
