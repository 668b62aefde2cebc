/*
 * Calls the data-layer rules directly, without any page, under Robolectric so that Storage, the
 * context and Bitmap work as on a device. The tests cover catalog matching, persona checks,
 * relationship levels, gift prices, the wallet, the codec and its version upgrades, event play and
 * settlement, memory context, stream parsing, release metadata and the encrypted backup. Most
 * checks pin exact numbers, so changing a constant in the data layer shows up here first. The
 * tests share no state except the date in today.
 */
package de.jalvonix.cuddmi

import androidx.test.core.app.ApplicationProvider
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.StringReader
import java.time.LocalDate
import java.time.temporal.ChronoUnit
import kotlin.random.Random
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The rules of the data layer that the jobs rest on. */
@RunWith(RobolectricTestRunner::class)
class DataRulesTest {
    /**
     * Read once per test instance, so every wallet and event call in a test uses the same day.
     */
    private val today = LocalDate.now()
    /**
     * The defaults give a male character with one Romantic tag and no flag set, so each call
     * changes just the property under test.
     */
    private fun character(tags: List<String> = listOf("Romantic"), liked: Boolean = false, custom: Boolean = false, blocked: Boolean = false, draft: Boolean = false, gender: String = "Male") =
        Character(name = "Adrian", intro = "Ein Geheimnis", details = "", greeting = "", tags = tags, liked = liked, custom = custom, blocked = blocked, draft = draft, gender = gender)

    @Test
    fun catalogFilterHidesBlockedAndDraftsAndNarrowsByCategoryGenderAndText() {
        // matches takes the character, the query, the category and the gender; a blocked or draft
        // character fails even with an empty query and "All" everywhere.
        assertFalse(matches(character(blocked = true), "", "All", "All"))
        assertFalse(matches(character(draft = true), "", "All", "All"))
        // The category "Romance" matches the tag "Romantic", so category keys are not the tag
        // names themselves; "Liked" and "My roles" select by the liked and custom flags.
        assertTrue(matches(character(), "", "Romance", "All"))
        assertFalse(matches(character(), "", "Fantasy", "All"))
        assertTrue(matches(character(liked = true), "", "Liked", "All"))
        assertFalse(matches(character(), "", "Liked", "All"))
        assertTrue(matches(character(custom = true), "", "My roles", "All"))
        assertFalse(matches(character(), "", "All", "Female"))
        // A padded, lower-case, comma-separated query still matches: "romantic" matches one tag
        // and "myst" matches Mystery as a part.
        assertTrue(matches(character(tags = listOf("Romantic", "Mystery")), "  romantic, myst ", "All", "Male"))
        // A query naming another character fails, since neither the name, the intro nor a tag
        // contains it.
        assertFalse(matches(character(), "Kael", "All", "All"))
    }

    @Test
    fun personaChecksReportTheFirstFailure() {
        // validatePersona returns only the first message or null; here the name is blank and the
        // age is not a number, and the name message wins, so the name is checked first.
        assertEquals("Gib einen Namen ein.", validatePersona(" ", "abc", ""))
        // The limits are inclusive: a 51-character name fails, ages 18 and 120 pass, 17 and 121
        // fail, and details pass at 9,000 characters but fail at 9,001.
        assertEquals("Der Name darf höchstens 50 Zeichen enthalten.", validatePersona("x".repeat(51), "30", ""))
        assertEquals("Gib ein Alter zwischen 18 und 120 Jahren ein.", validatePersona("Mara", "17", ""))
        assertEquals("Gib ein Alter zwischen 18 und 120 Jahren ein.", validatePersona("Mara", "121", ""))
        assertEquals("Die Details dürfen höchstens 9.000 Zeichen enthalten.", validatePersona("Mara", "18", "x".repeat(9_001)))
        assertNull(validatePersona("Mara", "120", "x".repeat(9_000)))
    }

    @Test
    fun relationshipStagesAndLevelsFollowThePoints() {
        // Negative points still give level 1; levels then rise with the points, for example 2,000
        // points give level 22 and 35,910 give 100.
        assertEquals(1, relationshipLevel(-5))
        assertEquals(2, relationshipLevel(90))
        assertEquals("Vertrautheit", relationship(1_710))
        assertEquals(22, relationshipLevel(2_000))
        assertEquals(100, relationshipLevel(35_910))
        val data = AppData(chats = listOf(Chat(characterId = "adrian", affinity = 7), Chat(characterId = "adrian", affinity = 3)))
        // Without an entry in relationshipPoints, pointsFor sums the affinity of that character's
        // chats: 7 + 3 = 10.
        assertEquals(10, data.pointsFor("adrian"))
        // Once relationshipPoints has an entry, it is used instead of the sum, even when it is
        // smaller.
        assertEquals(2, data.copy(relationshipPoints = mapOf("adrian" to 2)).pointsFor("adrian"))
    }

    @Test
    fun giftQuotesUseStockFirstAndEventGiftsNeedStock() {
        val letter = giftsCatalog.first { it.id == "letter" }
        // Five letters with three in stock: three come from stock and two are bought for 20, so 10
        // each; a negative stock of -2 counts as none, so one letter costs 10.
        assertEquals(GiftQuote(3, 2, 20), quoteGift(letter, 5, mapOf("letter" to 3)))
        assertEquals(GiftQuote(0, 1, 10), quoteGift(letter, 1, mapOf("letter" to -2)))
        val camera = giftsCatalog.first { it.id == "camera" }
        // Two cameras with only one in stock are refused, and a quantity of zero is refused for
        // any gift.
        assertThrows(IllegalArgumentException::class.java) { quoteGift(camera, 2, mapOf("camera" to 1)) }
        assertThrows(IllegalArgumentException::class.java) { quoteGift(letter, 0, emptyMap()) }
    }

    @Test
    fun walletClaimsOncePerDaySpendsDailyFirstAndCountsThePass() {
        // Claiming on a fresh wallet makes 45 available today but only 30 tomorrow, so 15 of the
        // 45 are daily units that expire at the end of the day.
        val claimed = Wallet().claim(today)
        assertEquals(45, claimed.available(today))
        assertEquals(30, claimed.available(today.plusDays(1)))
        assertFalse(claimed.canClaimDaily(today))
        assertThrows(IllegalArgumentException::class.java) { claimed.claim(today) }
        // Spending 20 uses the 15 daily units first and then 5 permanent ones: permanent 30 − 5 =
        // 25, daily 0; entries list the newest first (−20, then the +15 claim).
        val spent = claimed.spend(20, "Test", today)
        assertEquals(25, spent.permanent)
        assertEquals(0, spent.daily)
        assertEquals(listOf(-20, 15), spent.entries.map { it.amount })
        // With 25 left, spending 26 is refused instead of going negative.
        assertThrows(IllegalArgumentException::class.java) { spent.spend(26, "Test", today) }
        val pass = Wallet(passUntil = today.plusDays(29).toString())
        // A pass ending 29 days from today counts 30 days, since today is included; a wallet
        // without a pass has 0.
        assertEquals(30, pass.daysLeft(today))
        assertEquals(0, Wallet().daysLeft(today))
        assertEquals(100, pass.claim(today).available(today))
    }

    @Test
    fun codecRoundTripsAndMigratesOlderVersions() {
        val chat = Chat(
            characterId = "adrian", personaId = "p", pinned = true, affinity = 4, draft = "Entwurf",
            messages = listOf(Message(role = "user", text = "Hallo", giftId = "heart", giftQuantity = 2, imageId = "img")),
            memories = listOf(Memory(text = "Mag Tee", sourceIds = listOf("m"), subject = "Nutzerfigur", factKey = "tee", needsReview = true)),
            request = PendingRequest(action = "gift", partial = "Teil", status = "stopped"),
        )
        val data = AppData(
            profile = Profile(name = "Anna", endpoint = AiClient.LOCAL_ENDPOINT, model = "m", demo = false, replyLength = 800, interestedIn = "Female"),
            personas = listOf(Persona(name = "Mara", isDefault = true)), chats = listOf(chat),
            wallet = Wallet(permanent = 12, entries = listOf(Entry(label = "x", amount = 3))), searches = listOf("mira"),
            inventory = mapOf("heart" to 3), relationshipPoints = mapOf("adrian" to 9), feedback = listOf(Feedback(chatId = chat.id, reasons = listOf("Öde"))),
            event = EventState(checkIns = 2, lastPrizes = listOf(EventPrize("heart", 2)), claimedPacks = setOf(1_000), awards = listOf(EventAward(chat.id, "Punkte", 1, 1))),
            moments = listOf(Moment(imageId = "img", characterId = "adrian")), archivedEvents = listOf(EventState(id = "old")), legacyNotes = "n",
        )
        // A full round trip with every optional field set must give equal data, so a field the
        // codec forgets fails here.
        assertEquals(data, DataCodec.decode(DataCodec.encode(data)))

        val old = JSONObject(DataCodec.encode(data))
        old.put("version", 2).getJSONObject("profile").put("length", 5_000)
        val two = DataCodec.decode(old.toString())
        // Upgrading version 2 data is expected to change a heart stock of 3 to 1.
        assertEquals(mapOf("heart" to 1), two.inventory)
        // The old "length" key of 5,000 becomes a replyLength of 2,000.
        assertEquals(2_000, two.profile.replyLength)

        val adrian = seedCharacters().first()
        val first = AppData(
            characters = listOf(adrian.copy(greeting = "Alter Gruß", intro = "alt", liked = true)),
            chats = listOf(Chat(characterId = "adrian", messages = listOf(Message(role = "assistant", text = "Alter Gruß"), Message(role = "assistant", text = "Alter Gruß", edited = true)))),
        )
        val one = DataCodec.decode(JSONObject(DataCodec.encode(first)).put("version", 1).toString())
        // Upgrading version 1 data replaces the stored seeded character with the current seed,
        // keeping only the liked flag.
        assertEquals(adrian.copy(liked = true), one.characters.single())
        // Of the two old greetings, the unedited one is replaced by the current seed greeting and
        // the edited one is kept as written.
        assertEquals(listOf(adrian.greeting, "Alter Gruß"), one.chats.single().messages.map { it.text })

        // A document marked version 6 is refused rather than read.
        assertThrows(IllegalArgumentException::class.java) { DataCodec.decode(JSONObject(DataCodec.encode(data)).put("version", 6).toString()) }
    }

    @Test
    fun eventRulesCheckInSpinPackSettleAndRank() {
        val running = AppData(wallet = Wallet(permanent = 100), event = EventState(starts = today.toString(), ends = today.plusDays(7).toString()))
        // Checking in grants one free spin; a second check-in on the same day is refused.
        val checked = running.event.checkIn(today)
        assertEquals(1, checked.freeSpins)
        assertThrows(IllegalArgumentException::class.java) { checked.checkIn(today) }

        // A single spin uses the free spin and leaves the wallet unchanged.
        val free = running.copy(event = checked).spinEvent(1, today, Random(1), today)
        assertEquals(0, free.event.freeSpins)
        assertEquals(running.wallet, free.wallet)
        val ten = free.spinEvent(10, today, Random(2), today)
        // Ten paid spins cost 45, taken from what the wallet has available today.
        assertEquals(free.wallet.available(today) - 45, ten.wallet.available(today))
        assertEquals(10, ten.event.lastPrizes.size)
        val won = ten.event.lastPrizes.filter { it.giftId.isNotBlank() }.groupBy { it.giftId }.mapValues { (_, p) -> p.sumOf { it.quantity } }
        // Every gift won across the ten prizes is added to the inventory on top of its earlier
        // count; prizes with a blank giftId give no gift and are skipped.
        won.forEach { (gift, quantity) -> assertEquals((free.inventory[gift] ?: 0) + quantity, ten.inventory[gift]) }
        // A wallet of 44 cannot pay the 45 for ten spins, so the spin is refused instead of
        // running into debt.
        assertThrows(IllegalArgumentException::class.java) { running.copy(wallet = Wallet(permanent = 44)).spinEvent(10, today, Random(3), today) }

        val pack = running.claimEventPack(1_000, today)
        assertEquals(running.wallet.permanent + 1_000, pack.wallet.permanent)
        // Pack 1,000 adds 1,000 permanent units; claiming the same pack again is refused.
        assertThrows(IllegalArgumentException::class.java) { pack.claimEventPack(1_000, today) }

        // Equal scores share a rank and the next rank skips: 10 and 10 both rank 1, and 7 ranks 3;
        // chat "d" with 0 points is left out.
        assertEquals(listOf(EventRank("a", 10, 1), EventRank("b", 10, 1), EventRank("c", 7, 3)),
            eventRankings(mapOf("c" to 7, "b" to 10, "a" to 10, "d" to 0), listOf("a", "b", "c", "d").map { Chat(id = it, characterId = "x") }))

        val chats = listOf("a", "b").map { Chat(id = it, characterId = "x") }
        val ended = AppData(chats = chats, event = running.event.copy(relationshipScores = mapOf("a" to 5, "b" to 9, "gone" to 20), giftScores = mapOf("a" to 2)))
        // One second before the end, settling returns the data unchanged; at the end instant
        // itself it settles.
        assertEquals(ended, ended.settleEvent(ended.event.endInstant().minusSeconds(1)))
        val settled = ended.settleEvent(ended.event.endInstant())
        // Chat "b" leads on points and "a" comes second there, while "a" also leads on gifts,
        // giving one award per category and rank.
        assertEquals(listOf(EventAward("b", "Punkte", 1, 1), EventAward("a", "Punkte", 2, 2), EventAward("a", "Geschenke", 1, 1)), settled.event.awards)
        // The score of "gone", which matches no chat, is dropped during settlement.
        assertEquals(mapOf("a" to 5, "b" to 9), settled.event.relationshipScores)
        assertFalse(settled.event.active(today))
        // Settling again a minute later returns the same data, so a settled event is not paid out
        // twice.
        assertEquals(settled, settled.settleEvent(settled.event.endInstant().plusSeconds(60)))
    }

    @Test
    fun memoryMergeJoinsDuplicatesAndFlagsConflictsAndContextKeepsItsBudgets() {
        val tea = Memory(text = "Mag Tee!", sourceIds = listOf("1"), subject = "Nutzerfigur", factKey = "Getränk")
        val merged = MemoryContext.merge(listOf(tea), listOf(tea.copy(id = "x", text = "mag tee", sourceIds = listOf("2"))))
        // Texts that differ only in case and punctuation, with the same subject, merge into one
        // memory that keeps both source ids.
        assertEquals(listOf(listOf("1", "2")), merged.map { it.sourceIds })
        val conflict = MemoryContext.merge(merged, listOf(Memory(text = "Mag Kaffee", subject = "Nutzerfigur", factKey = "getränk")))
        // A new text under the same fact key, compared without regard to case, flags both memories
        // for review instead of replacing one.
        assertEquals(listOf(true, true), conflict.map { it.needsReview })
        val chat = Chat(characterId = "x", memories = conflict + Memory(text = "Wohnt in Köln", subject = "Szene"), messages = listOf(Message(role = "user", text = "Köln")))
        // The context holds only the scene memory, written as subject, colon, text and a newline.
        assertEquals("Szene: Wohnt in Köln\n", MemoryContext.relevant(chat))
        // A budget of 10 characters is shorter than that line, so the result is empty rather than
        // a cut line.
        assertEquals("", MemoryContext.relevant(chat, charBudget = 10))

        val long = Chat(characterId = "x", messages = listOf(Message(role = "user", text = "a".repeat(300)), Message(role = "user", text = "b".repeat(600))))
        val kept = MemoryContext.messages(long, "", null, budget = 100)
        assertEquals(1, kept.size)
        // With a budget of 100, the older 300-character message is dropped and only 228 characters
        // of the newer 600-character one are kept.
        assertEquals("b".repeat(228), kept.single().text)
    }

    /**
     * Reads a whole stream with a callback that ignores the pieces, for the tests that need only
     * the result or the failure.
     */
    private fun stream(text: String) = runBlocking { AiStream.read(StringReader(text).buffered(), AiRequest()) {} }

    @Test
    fun streamsAreReadUntilTheirEndAndFailuresAreRefused() {
        // Builds one server-sent event line whose delta carries the piece as content.
        val chunk = { piece: String -> "data: {\"choices\":[{\"delta\":{\"content\":\"$piece\"}}]}\n\n" }
        val parts = mutableListOf<String>()
        val text = runBlocking { AiStream.read(StringReader(chunk("Hal") + ": ping\n" + chunk("lo ") + "data: [DONE]\n").buffered(), AiRequest()) { parts += it } }
        assertEquals("Hallo", text)
        // The ": ping" comment line is skipped; the callback receives the text so far ("Hal", then
        // "Hallo "), while the returned text is trimmed to "Hallo".
        assertEquals(listOf("Hal", "Hallo "), parts)
        // A finish_reason of "stop" ends the stream as well as a [DONE] line does.
        assertEquals("Ja", stream(chunk("Ja") + "data: {\"choices\":[{\"delta\":{},\"finish_reason\":\"stop\"}]}\n"))
        // A stream that ends without [DONE] or a finish reason is refused, so a cut-off reply is
        // not taken as complete.
        assertThrows(IllegalArgumentException::class.java) { stream(chunk("abgeschnitten")) }
        assertThrows(IllegalArgumentException::class.java) { stream("data: {\"error\":{\"message\":\"x\"}}\n") }
        // An error object is refused, and so is a reply whose content is only whitespace.
        assertThrows(IllegalArgumentException::class.java) { stream(chunk("  ") + "data: [DONE]\n") }
    }

    @Test
    fun releaseMetadataIsValidatedBeforeUse() {
        val release = AppRelease(1, "de.erzaehlraum.app", "stable", 12, "0.12.0", 26, 1_000, "a".repeat(64), "2026-12-01T10:00:00Z", "")
        release.validate("de.erzaehlraum.app", "stable")
        // A release must survive encode and decode unchanged.
        assertEquals(release, AppRelease.decode(release.encode()))
        listOf(
            release.copy(packageId = "other"), release.copy(channel = "beta"), release.copy(versionCode = 0),
            release.copy(sizeBytes = AppRelease.MAX_APK_BYTES + 1), release.copy(sha256 = "A".repeat(64)),
        ).forEach { bad -> assertThrows(IllegalArgumentException::class.java) { bad.validate("de.erzaehlraum.app", "stable") } }
        // A release time without a time of day fails while being read; any exception type is
        // accepted here.
        assertThrows(Exception::class.java) { release.copy(releasedAt = "2026-12-01").validate("de.erzaehlraum.app", "stable") }
    }

    @Test
    fun encryptedBackupIsReadBackAndAWrongPasswordIsRefused() {
        val context = ApplicationProvider.getApplicationContext<android.app.Application>()
        val storage = Storage(context)
        // A real 4×4 PNG is encoded so the restored photo can be compared byte for byte.
        val png = android.graphics.Bitmap.createBitmap(4, 4, android.graphics.Bitmap.Config.ARGB_8888).let { bitmap ->
            ByteArrayOutputStream().also { bitmap.compress(android.graphics.Bitmap.CompressFormat.PNG, 100, it) }.toByteArray()
        }
        val photo = newId()
        storage.savePhoto(photo, png)
        val chat = Chat(characterId = "adrian", messages = listOf(Message(role = "assistant", text = "Foto", imageId = photo)))
        val data = AppData(profile = Profile(name = "Anna"), chats = listOf(chat))
        // The backup is exported into memory with a password, so the read-back needs no file.
        val file = ByteArrayOutputStream().also { BackupManager(context, storage).export(it, "geheim-passwort".toCharArray(), data) }.toByteArray()

        val read = BackupManager(context, storage).read(ByteArrayInputStream(file), "geheim-passwort".toCharArray())
        assertEquals(data, read.data)
        assertTrue(read.photos.getValue(photo).contentEquals(png))
        val wrong = assertThrows(IllegalArgumentException::class.java) { BackupManager(context, storage).read(ByteArrayInputStream(file), "falsches-passwort".toCharArray()) }
        // A wrong password gives the same message as a damaged backup, so the two cases cannot be
        // told apart.
        assertEquals("Das Passwort ist falsch oder die Sicherung ist beschädigt.", wrong.message)
        // readBounded refuses a stream longer than the limit: 11 bytes with a limit of 10 fail,
        // while exactly 10 bytes are read.
        assertThrows(IllegalArgumentException::class.java) { BackupCrypto.readBounded(ByteArrayInputStream(ByteArray(11)), 10) }
        assertNotNull(BackupCrypto.readBounded(ByteArrayInputStream(ByteArray(10)), 10))
    }
}
