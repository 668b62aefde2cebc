/*
 * Converts event state to and from org.json objects, and collects every photo id that app data
 * refers to. Both directions use the same keys, so a key renamed in toJson must also be renamed in
 * toEvent. Reading tolerates missing keys by falling back to zeros, empty collections or fixed
 * defaults, and clamps counts into range. Malformed elements inside arrays still throw. Storage keeps
 * AppData, photos and private texts under the app's files folder; saves run one after another on a
 * single thread.
 */
package de.jalvonix.cuddmi

import android.content.Context
import java.io.File
import java.time.LocalDate
import java.util.concurrent.Executors
import java.util.concurrent.Future

import org.json.JSONArray
import org.json.JSONObject

internal fun json(list: List<*>) = JSONArray(list)

internal fun strings(o: JSONObject, key: String) = o.optJSONArray(key)?.let { array ->
    (0 until array.length()).map { array.getString(it) }
} ?: emptyList()

/**
 * getJSONObject throws JSONException when an element is not an object, so one bad element fails
 * the whole parse.
 */
internal fun <T> list(o: JSONObject, key: String, f: (JSONObject) -> T) = o.optJSONArray(key)?.let { array ->
    (0 until array.length()).map { f(array.getJSONObject(it)) }
} ?: emptyList()

/**
 * Values that are negative or not numeric become 0, so {"a": -3, "b": "x"} reads as {a=0, b=0}.
 */
internal fun ints(o: JSONObject, key: String) = o.optJSONObject(key)?.let { obj ->
    obj.keys().asSequence().associateWith { obj.optInt(it).coerceAtLeast(0) }
} ?: emptyMap()

internal fun toJson(e: EventState) = with(e) { JSONObject()
    .put("id", id).put("title", title).put("starts", starts).put("ends", ends)
    .put("checkIns", checkIns).put("lastCheckIn", lastCheckIn).put("free", freeSpins)
    .put("misses", misses).put("spins", spins).put("skipAnimation", skipAnimation)
    .put("settledAt", settledAt).put("rewardsSeen", rewardsSeen)
    .put("awards", json(awards.map { JSONObject().put("chat", it.chatId).put("track", it.track).put("rank", it.rank).put("tier", it.tier) }))
    .put("claimedPacks", JSONArray(claimedPacks.toList()))
    .put("relationship", JSONObject(relationshipScores))
    .put("gifts", JSONObject(giftScores))
    .put("prizes", json(lastPrizes.map { JSONObject().put("gift", it.giftId).put("quantity", it.quantity) })) }

/**
 * Arguments are positional and must match the EventState constructor order. The require throws
 * unless ends is strictly after starts, and unparseable dates throw before that check.
 */
internal fun JSONObject.toEvent() = EventState(
    optInt("checkIns").coerceIn(0, 7),
    optString("lastCheckIn"),
    optInt("free").coerceAtLeast(0),
    optInt("misses").coerceAtLeast(0),
    optInt("spins").coerceAtLeast(0),
    list(this, "prizes") { EventPrize(it.getString("gift"), it.getInt("quantity")) },
    ints(this, "relationship"), ints(this, "gifts"), optBoolean("skipAnimation"),
    optJSONArray("claimedPacks")?.let { array -> (0 until array.length()).map { array.getInt(it) }.toSet() } ?: emptySet(),
    optLong("settledAt"),
    list(this, "awards") { EventAward(it.getString("chat"), it.getString("track"), it.getInt("rank"), it.getInt("tier")) },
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

class Storage(context: Context) {
    private val root = File(context.filesDir, "cuddmi")
    private val dataFile = File(root, "data.json")
    private val photos = File(root, "photos")
    private val texts = File(root, "private")

    // Null for a new install; a file that cannot be decoded throws and stays as it is.
    fun load(): AppData? = if (dataFile.exists()) DataCodec.decode(dataFile.readText()) else null

    fun save(data: AppData) = write(dataFile, DataCodec.encode(data).toByteArray())

    fun enqueue(data: AppData): Future<*> = writer.submit { save(data) }

    fun photo(id: String): ByteArray = photoFile(id).readBytes()

    fun savePhoto(id: String, bytes: ByteArray) = write(photoFile(id), bytes)

    fun deletePhoto(id: String) { photoFile(id).delete() }

    fun photoFiles(): List<File> = photos.listFiles()?.filter { it.isFile }.orEmpty()

    fun unusedPhotos(data: AppData): List<File> = data.referencedPhotos().let { used -> photoFiles().filter { it.name !in used } }

    fun prunePhotos(data: AppData): Int = unusedPhotos(data).count { it.delete() }

    fun savePrivateText(key: String, text: String) = write(File(texts, key), text.toByteArray())

    fun privateText(key: String): String = File(texts, key).takeIf { it.exists() }?.readText().orEmpty()

    private fun photoFile(id: String): File {
        require(id.matches(Regex("[A-Za-z0-9-]{1,64}"))) { "Ungültige Bildkennung." }
        return File(photos, id)
    }

    // Writes beside the target first, so a failed write never leaves half a file behind.
    private fun write(target: File, bytes: ByteArray) {
        target.parentFile?.mkdirs()
        val temporary = File(target.parentFile, target.name + ".tmp")
        temporary.writeBytes(bytes)
        if (!temporary.renameTo(target)) error("Die Daten konnten nicht gespeichert werden.")
    }

    private companion object {
        val writer = Executors.newSingleThreadExecutor()
    }
}
