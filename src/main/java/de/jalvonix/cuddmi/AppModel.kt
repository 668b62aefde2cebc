/*
 * The app's state holder. data is the whole AppData as Compose state, loaded from Storage when the
 * model is created and saved after every change. Screens read data and the other states and call
 * the members below; every rule that can fail (require and error in the data files) runs inside
 * change, so a broken rule leaves data as it was and shows its German message in error. Replies,
 * memories and photos run in viewModelScope through AiClient and LocalImageClient.
 */
package de.jalvonix.cuddmi

import android.app.Application
import android.net.Uri
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import de.jalvonix.cuddmi.storageInfo as photoStorageInfo
import java.text.SimpleDateFormat
import java.time.LocalDate
import java.util.Date
import java.util.Locale
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Creates one Storage and one PcTransport for the model's lifetime; every AiClient and
 * LocalImageClient built in the members below is handed that same pcTransport.
 */
class AppModel(application: Application) : AndroidViewModel(application) {
    val storage = Storage(application)
    val pcTransport = PcTransport(application)

    /**
     * Only init, change, importLegacy and restoreBackup assign it, and always with a whole new
     * AppData, so Compose sees each change as one state write and a snapshot taken earlier stays
     * as it was.
     */
    var data by mutableStateOf(AppData())
        private set
    /**
     * Set only when init cannot read the stored file, and cleared by restoreBackup; while it is
     * set, change rejects every update, so no update saves the empty AppData in place of the
     * unread file.
     */
    var fatal by mutableStateOf<String?>(null)
        private set
    var notice by mutableStateOf<String?>(null)
    var error by mutableStateOf<String?>(null)
    var saveError by mutableStateOf<String?>(null)
        private set
    /**
     * Id of the chat whose reply is running; send, continueReply, respond and gift return early
     * while it is set, so only one reply runs at a time.
     */
    var sending by mutableStateOf<String?>(null)
        private set
    /**
     * respond empties it when a reply starts and again in its finally block; on failure its text
     * is copied into the chat's request.partial before it is cleared.
     */
    var streamedText by mutableStateOf("")
    /**
     * Chat whose last reply failed or could not be paid for; a new reply start, dropped messages
     * and clearChat reset it.
     */
    var failedChat by mutableStateOf<String?>(null)
        private set
    /**
     * Meaningful only together with suggestionsChat: inspire fills both, and send or a second
     * inspire on the same chat hides them by clearing suggestionsChat.
     */
    var suggestions by mutableStateOf(emptyList<String>())
        private set
    var suggestionsChat by mutableStateOf<String?>(null)
        private set
    /**
     * Id of the chat whose memories are being extracted; rememberChat starts no second extraction
     * while it is set.
     */
    var remembering by mutableStateOf<String?>(null)
        private set
    var memoryError by mutableStateOf<String?>(null)
        private set
    /**
     * Guards retryPhoto the same way, so one image is generated at a time.
     */
    var photographing by mutableStateOf<String?>(null)
        private set
    var jumpToMessage by mutableStateOf<String?>(null)
    /**
     * True while maintain runs storage work; maintain ignores any call made while it is true.
     */
    var maintenance by mutableStateOf(false)
        private set
    /**
     * Filled by readBackup and taken back to null by restoreBackup or dismissBackup, so one
     * preview is restored at most once.
     */
    var backupPreview by mutableStateOf<BackupContents?>(null)
        private set
    var storageInfo by mutableStateOf("")
        private set
    /**
     * Number of stored photos that refreshStorageInfo found unused in the last data snapshot.
     */
    var unusedPhotoCount by mutableIntStateOf(0)
        private set

    /** The reply that is running now; StoppedResponseNotice stops it. */
    internal var request: AiRequest? = null
        private set

    /**
     * Runs on the thread that creates the model; a null result from storage.load gives a fresh
     * AppData, while an exception gives an empty one plus fatal, which then blocks every change.
     */
    init {
        data = try {
            storage.load() ?: AppData()
        } catch (_: Exception) {
            fatal = "Die gespeicherten Daten konnten nicht gelesen werden. Die Datei bleibt unverändert. Stelle eine Sicherung wieder her."
            AppData()
        }
    }

    // The JVM names keep these apart from the setters of notice, error and jumpToMessage.
    @JvmName("showNotice") fun setNotice(text: String) { notice = text }

    @JvmName("showError") fun setError(text: String?) { error = text }

    @JvmName("jumpTo") fun setJumpToMessage(id: String) { jumpToMessage = id }

    /**
     * Lookup by id that returns the first match or null; chat and persona below look up the same
     * way, so screens must handle a record that has gone.
     */
    fun character(id: String) = data.characters.firstOrNull { it.id == id }

    fun chat(id: String) = data.chats.firstOrNull { it.id == id }

    fun persona(chat: Chat) = data.personas.firstOrNull { it.id == chat.personaId }

    /** Applies a pure update and saves it; a failed rule keeps data and shows its message. */
    fun change(update: (AppData) -> AppData): Boolean {
        // Checked before update runs, so while the stored file could not be read, nothing is
        // computed or saved and callers get false.
        if (fatal != null) return false
        val next = try {
            update(data)
        } catch (failure: RuntimeException) {
            error = failure.text("Die Änderung ist nicht möglich.")
            return false
        }
        // Identity, not equality: only an update that returns the very same AppData instance skips
        // both the state write and the save.
        if (next !== data) {
            data = next
            // Each accepted change queues its own snapshot, so saves happen in the order the
            // changes were made.
            save(next)
        }
        // True also when the update returned data unchanged; false means the rule failed or fatal
        // blocks changes.
        return true
    }

    /** Saves the current data again; the save-error dialog offers it. */
    fun retrySave() {
        // Cleared first so the dialog closes; if this save fails as well, save sets the message
        // again.
        saveError = null
        save(data)
    }

    private fun save(snapshot: AppData) {
        // enqueue hands the snapshot to Storage; the blocking get() below waits on an IO coroutine
        // so the main thread never waits, and only a failure is brought back to Main.
        val saved = storage.enqueue(snapshot)
        viewModelScope.launch(Dispatchers.IO) {
            try {
                saved.get()
            } catch (_: Exception) {
                // Set on Main because it is Compose state read by the screens.
                withContext(Dispatchers.Main) { saveError = "Deine Daten konnten nicht gespeichert werden. Prüfe den freien Speicher und versuche es erneut." }
            }
        }
    }

    /**
     * Replaces the whole profile; a blank name fails inside change, so data keeps the old profile
     * and error shows the message.
     */
    fun profile(p: Profile): Boolean = change {
        require(p.name.isNotBlank()) { "Gib einen Namen ein." }
        it.copy(profile = p)
    }

    /**
     * The require makes a chat deleted in the meantime, for example while a reply was running,
     * fail with a message instead of silently doing nothing.
     */
    fun updateChat(id: String, update: (Chat) -> Chat): Boolean = change { d ->
        require(d.chats.any { it.id == id }) { "Dieser Chat ist nicht mehr vorhanden." }
        d.copy(chats = d.chats.map { if (it.id == id) update(it) else it })
    }

    fun saveDraft(id: String, text: String) {
        // Writes only when the text differs from the stored draft, so re-sending the same draft
        // causes no save; for a missing chat the comparison is not true, so nothing happens and no
        // error appears.
        if (chat(id)?.let { it.draft != text } == true) updateChat(id) { it.copy(draft = text) }
    }

    // Characters, personas and the catalog

    fun visit(id: String) = change { it.copy(history = (listOf(id) + it.history.filter { h -> h != id }).take(100)) }

    /**
     * Works as an upsert: an existing id is replaced in place, keeping its position, and an
     * unknown id is appended at the end of the list.
     */
    fun updateCharacter(character: Character): Boolean = change { d ->
        require(character.name.isNotBlank()) { "Gib dem Charakter einen Namen." }
        val exists = d.characters.any { it.id == character.id }
        d.copy(characters = if (exists) d.characters.map { if (it.id == character.id) character else it } else d.characters + character)
    }

    fun saveCharacter(character: Character) = updateCharacter(character)

    /**
     * Removes the character together with every chat of that character and its entries in the
     * visit history.
     */
    fun deleteCharacter(id: String): Boolean = change { d ->
        d.copy(
            characters = d.characters.filter { it.id != id },
            chats = d.chats.filter { it.characterId != id },
            history = d.history.filter { it != id },
        )
    }

    /**
     * validatePersona returns a message or null; a message is thrown as IllegalArgumentException,
     * so change shows it and keeps data.
     */
    fun savePersona(persona: Persona): Boolean = change { d ->
        validatePersona(persona.name, persona.age.toString(), persona.details)?.let { throw IllegalArgumentException(it) }
        // Saving a persona marked default clears the flag on every other persona, leaving the
        // saved one as the only default among them.
        val others = d.personas.filter { it.id != persona.id }.map { if (persona.isDefault) it.copy(isDefault = false) else it }
        // The index is taken in the old list, so an edited persona goes back to its slot: for [A,
        // B, C], saving B gives index 1, others [A, C], and inserting at 1 gives [A, B, C]; a new
        // persona has index -1 and is appended.
        val index = d.personas.indexOfFirst { it.id == persona.id }
        d.copy(personas = if (index < 0) others + persona else others.toMutableList().apply { add(index, persona) })
    }

    /**
     * Chats that used the persona are kept and only lose their persona link.
     */
    fun deletePersona(id: String) = change { d ->
        d.copy(
            personas = d.personas.filter { it.id != id },
            chats = d.chats.map { if (it.personaId == id) it.copy(personaId = "") else it },
        )
    }

    /** Continues the character's newest chat, or starts one (discard) with its greeting. */
    fun startChat(characterId: String, discard: Boolean = false, carryMemory: String = ""): String? {
        // Returns null when the character no longer exists, and the caller then navigates nowhere.
        val character = character(characterId) ?: return null
        // Without discard, the chat of this character with the greatest updated time is reused; an
        // archived one is brought back, and its id is returned even if that unarchive is rejected.
        if (!discard) data.chats.filter { it.characterId == characterId }.maxByOrNull { it.updated }?.let { existing ->
            if (existing.archived) updateChat(existing.id) { it.copy(archived = false) }
            return existing.id
        }
        // The chat named by carryMemory lends its memory text and memory list to the new chat; an
        // id that matches no chat carries nothing.
        val carried = chat(carryMemory)
        // The new chat takes the default persona, if there is one, and starts with the character's
        // greeting as an assistant message only when the greeting is not blank.
        val chat = Chat(
            characterId = characterId,
            personaId = data.personas.firstOrNull { it.isDefault }?.id.orEmpty(),
            title = character.name,
            memory = carried?.memory.orEmpty(),
            memories = carried?.memories.orEmpty(),
            messages = listOfNotNull(character.greeting.takeIf { it.isNotBlank() }?.let { Message(role = "assistant", text = it) }),
        )
        // Puts the new chat first in the list; when change rejects it, for example while fatal is
        // set, the caller gets null.
        return if (change { it.copy(chats = listOf(chat) + it.chats) }) chat.id else null
    }

    fun togglePin(id: String) = updateChat(id) { it.copy(pinned = !it.pinned) }

    /**
     * Archives instead of deleting and unpins, so startChat can still find the chat and restore
     * its messages.
     */
    fun removeChat(id: String) = updateChat(id) { it.copy(archived = true, pinned = false) }

    /**
     * Builds plain text: a title line, then each message as sender, a dot, the time as
     * day.month.year hour:minute, and the text on the next line, with a blank line between
     * messages; returns an empty string for an unknown chat.
     */
    fun exportChat(id: String): String {
        val chat = chat(id) ?: return ""
        val character = character(chat.characterId)?.name ?: "Charakter"
        // The user's name comes from the chat's persona and falls back to the profile name; the
        // character's name falls back to "Charakter".
        val user = persona(chat)?.name ?: data.profile.name
        val format = SimpleDateFormat("dd.MM.yyyy HH:mm", Locale.GERMANY)
        return "Chat mit $character\n\n" + chat.messages.joinToString("\n\n") { m ->
            "${if (m.role == "user") user else character} · ${format.format(Date(m.time))}\n${m.text}"
        } + "\n"
    }

    // Messages and replies

    fun modelName(chat: Chat): String =
        if (data.profile.demo) "Offline-Demo" else "${data.profile.model.ifBlank { AiClient.LOCAL_MODEL }} · ${chat.replyEngine().name}"

    /**
     * The text is trimmed and cut to 10,000 characters; empty text, or any reply already running,
     * returns before anything is stored.
     */
    fun send(id: String, text: String) {
        val message = text.trim().take(10_000)
        if (message.isEmpty() || sending != null) return
        // The message, the cleared draft and the new updated time go in one change; if it is
        // rejected, no reply is asked for.
        if (!updateChat(id) { it.copy(messages = it.messages + Message(role = "user", text = message), draft = "", updated = System.currentTimeMillis()) }) return
        // Suggestions shown for this chat are hidden, because they were made for the previous
        // turn.
        if (suggestionsChat == id) suggestionsChat = null
        respond(id, "send")
    }

    /** Asks again after a failure or an interrupted reply; a pending gift is answered again. */
    fun retry(id: String) {
        // pendingGift names the gift message still waiting for an answer; when that message and
        // its catalog gift both exist, the reply is asked again with the gift's instruction, id
        // and quantity, so the answer is tied to the gift.
        val chat = chat(id) ?: return
        val gift = chat.messages.firstOrNull { it.id == chat.pendingGift }
        val present = giftsCatalog.firstOrNull { it.id == gift?.giftId }
        if (gift != null && present != null) respond(id, "retry", present.instruction, present.id, gift.giftQuantity)
        else respond(id, "retry")
    }

    /** Keeps the interrupted text as a message and lets the character go on from there. */
    fun continueReply(id: String) {
        if (sending != null) return
        // The partial text comes from the chat's stored request, which respond's catch block fills
        // when a reply stops or fails.
        val partial = chat(id)?.request?.partial.orEmpty().trim()
        // The partial is kept as an assistant message and the request cleared in one change; if
        // that change fails, no new reply starts.
        if (partial.isNotEmpty() && !updateChat(id) { it.copy(messages = it.messages + Message(role = "assistant", text = partial), request = null) }) return
        respond(id, "continue", "Setze deine letzte Antwort genau dort fort, wo sie aufgehört hat.")
    }

    /**
     * Checks Nova, marks the chat as waiting, then streams the reply in viewModelScope; Nova is
     * only charged, and points only given, after a full answer arrives.
     */
    private fun respond(id: String, action: String, instruction: String? = null, giftId: String = "", quantity: Int = 0) {
        if (sending != null) return
        val chat = chat(id) ?: return
        val character = character(chat.characterId) ?: return
        val profile = data.profile
        val engine = chat.replyEngine()
        // The offline demo costs nothing, so it passes the balance check even with an empty
        // wallet.
        val price = if (profile.demo) 0 else engine.price
        // Today's available balance must cover the engine price, for example 8 available against a
        // price of 10 stops here with failedChat set and no request stored.
        if (data.wallet.available(LocalDate.now()) < price) {
            failedChat = id
            error = "Nicht genügend Nova für eine Antwort im Modus ${engine.name}. Lade Test-Nova auf oder wähle einen günstigeren Modus."
            return
        }
        val pending = PendingRequest(action = action)
        // The pending request is stored in the chat before the work starts; if that change fails,
        // nothing is launched.
        if (!updateChat(id) { it.copy(request = pending) }) return
        val running = AiRequest()
        // Published so the stop notice can reach the running request; finally only clears it if it
        // still points to this request.
        request = running
        sending = id
        streamedText = ""
        failedChat = null
        // Shared by every streamReply call of this reply, starting at the launch time.
        val checkpoint = AtomicLong(System.currentTimeMillis())
        viewModelScope.launch {
            try {
                // Uses the newest stored state of the chat if it still exists and otherwise the
                // snapshot taken before launch; profile was read before launch as well.
                val text = AiClient(pcTransport).reply(profile, character, persona(chat), chat(id) ?: chat, key(), instruction, running) { partial ->
                    streamReply(partial, this@AppModel, checkpoint, id, pending)
                }
                val answer = Message(role = "assistant", text = text, giftId = giftId, giftQuantity = quantity)
                // Paying, points and the answer go in one change, so if any step throws, none of
                // them is kept and answered is false.
                val answered = change { d ->
                    val wallet = if (price > 0) d.wallet.spend(price, "Antwort · ${engine.name} · lokal", LocalDate.now()) else d.wallet
                    d.copy(wallet = wallet).withPoints(id, engine.points).let { withPoints ->
                        withPoints.copy(chats = withPoints.chats.map {
                            // The answer clears the request and pendingGift and sets updated;
                            // after a camera gift the answer also becomes the message waiting for
                            // its photo.
                            if (it.id == id) it.copy(messages = it.messages + answer, request = null, pendingGift = "", updated = answer.time,
                                pendingPhoto = if (giftId == "camera") answer.id else it.pendingPhoto) else it
                        })
                    }
                }
                // A camera gift goes straight on to generate the photo for the answer just stored.
                if (answered && giftId == "camera") retryPhoto(id)
                // Automatic memories run once at least 6 messages follow the checkpoint: with 10
                // messages and the checkpoint at index 2, 10 − 1 − 2 = 7; with no checkpoint
                // found, indexOfFirst gives -1 and the count is the full message count.
                if (answered) chat(id)?.takeIf { c -> c.autoMemory && c.messages.size - 1 - c.messages.indexOfFirst { it.id == c.memoryCheckpoint } >= 6 }?.let { rememberChat(id) }
            } catch (failure: Exception) {
                // When running.check() throws, the request was stopped by the user, so no error is
                // shown and the chat is not marked as failed.
                val stopped = runCatching { running.check() }.isFailure
                if (!stopped) {
                    failedChat = id
                    error = failure.text("Die KI hat nicht geantwortet. Es wurden keine Nova abgezogen.")
                }
                val partial = streamedText
                // Keeps the streamed text as the partial, or the earlier partial if nothing new
                // came, and marks the request as stopped or failed so continueReply and retry can
                // pick it up; no Nova was spent.
                updateChat(id) { c -> c.copy(request = c.request?.copy(partial = partial.ifBlank { c.request.partial }, status = if (stopped) "stopped" else "failed")) }
            } finally {
                if (request === running) request = null
                sending = null
                streamedText = ""
            }
        }
    }

    /**
     * Blank text fails inside change; otherwise the text is trimmed, cut to 10,000 characters and
     * the message marked edited.
     */
    fun editMessage(chatId: String, messageId: String, text: String) = updateChat(chatId) { c ->
        require(text.isNotBlank()) { "Eine Nachricht darf nicht leer sein." }
        c.copy(messages = c.messages.map { if (it.id == messageId) it.copy(text = text.trim().take(10_000), edited = true) else it })
    }

    fun deleteMessage(chatId: String, messageId: String) = dropMessages(chatId) { it.id == messageId }

    /** Goes back to the message: everything after it is removed. */
    fun backtrack(chatId: String, messageId: String): Boolean {
        // Returns false for an unknown chat or message; otherwise every message whose position in
        // this list is greater than the target's position is dropped.
        val messages = chat(chatId)?.messages ?: return false
        val index = messages.indexOfFirst { it.id == messageId }
        // For five messages and a target at index 2, the messages at indices 3 and 4 are removed
        // and the target stays.
        return index >= 0 && dropMessages(chatId) { messages.indexOf(it) > index }
    }

    private fun dropMessages(chatId: String, drop: (Message) -> Boolean): Boolean {
        // The ids are collected from the current chat first, and withoutMessages then receives
        // them as a set.
        val ids = chat(chatId)?.messages?.filter(drop)?.map { it.id }?.toSet() ?: return false
        // A dropped message may be the failed turn, so the failure mark for this chat is cleared.
        if (failedChat == chatId) failedChat = null
        return updateChat(chatId) { it.withoutMessages(ids) }
    }

    fun clearChat(id: String): Boolean {
        if (failedChat == id) failedChat = null
        // Also clears memories, the memory checkpoint, the running request and the pending gift
        // and photo, so nothing points to a removed message.
        return updateChat(id) { it.copy(messages = emptyList(), memory = "", memories = emptyList(), memoryCheckpoint = "", request = null, pendingGift = "", pendingPhoto = "") }
    }

    fun inspire(id: String) {
        // A second tap on the same chat only hides the shown suggestions.
        if (suggestionsChat == id) {
            suggestionsChat = null
            return
        }
        val chat = chat(id) ?: return
        val character = character(chat.characterId) ?: return
        viewModelScope.launch {
            try {
                // Runs without an AiRequest, without a price check and without setting sending.
                val text = AiClient(pcTransport).reply(data.profile, character, persona(chat), chat, key(),
                    "Vorschläge (suggestions): Schlage drei kurze nächste Nachrichten der Nutzerfigur vor, je eine pro Zeile, ohne Nummerierung.")
                // Each line is trimmed, a leading "* " and any leading dashes, bullets or spaces
                // are stripped, blank lines are dropped and three are kept: "- Hi", "• Tell me
                // more" and "* Why?" become Hi, Tell me more and Why?.
                suggestions = text.lines().map { it.trim().removePrefix("* ").trimStart('-', '•', ' ') }.filter { it.isNotBlank() }.take(3)
                suggestionsChat = id
                // Counted only after suggestions were produced.
                change { it.copy(inspirationUses = it.inspirationUses + 1) }
            } catch (failure: Exception) {
                error = failure.text("Es konnten keine Vorschläge erstellt werden.")
            }
        }
    }

    // Memories

    fun rememberChat(id: String) {
        if (remembering != null) return
        // The chat snapshot is taken before the call, so memories are built from the messages
        // present at the start.
        val chat = chat(id) ?: return
        val character = character(chat.characterId) ?: return
        remembering = id
        memoryError = null
        viewModelScope.launch {
            try {
                val facts = AiClient(pcTransport).memories(data.profile, character, chat)
                // The newest message at the start becomes the checkpoint, so automatic memories
                // count new messages from there.
                val last = chat.messages.lastOrNull()?.id.orEmpty()
                updateChat(id) { c ->
                    val present = c.messages.map { it.id }.toSet()
                    c.copy(memories = MemoryContext.merge(c.memories, facts.filter { f -> f.sourceIds.all { it in present } }), memoryCheckpoint = last)
                }
            } catch (failure: Exception) {
                // Failures go to memoryError rather than error, and the chat keeps its memories
                // and checkpoint.
                memoryError = failure.text("Die lokale KI hat keine gültigen Erinnerungen geliefert. Der Chat bleibt unverändert.")
            } finally {
                remembering = null
            }
        }
    }

    // Gifts and photos

    fun gift(chatId: String, giftId: String, quantity: Int): Boolean {
        // Returns false without a message when a reply is running, the chat is missing or the gift
        // id is not in the catalog; the demo case shows a message.
        if (sending != null) return false
        if (data.profile.demo) {
            error = "Geschenke sind in der Offline-Demo nicht verfügbar."
            return false
        }
        if (chat(chatId) == null) return false
        val gift = giftsCatalog.firstOrNull { it.id == giftId } ?: return false
        // Text shown in the chat, for example the symbol, the gift name and ×3 for three of one
        // gift.
        val message = Message(role = "user", text = "${gift.symbol} ${gift.name} ×$quantity", giftId = gift.id, giftQuantity = quantity)
        // GiftChange is passed as the update, so a failing rule in it leaves data as it was and no
        // reply is asked for.
        if (!change(GiftChange(gift, quantity, chatId, message))) return false
        respond(chatId, "gift", gift.instruction, gift.id, quantity)
        return true
    }

    /** Asks the image AI for the photo the chat still waits for; without it the photo stays pending. */
    fun retryPhoto(chatId: String) {
        // Returns quietly when no message waits for a photo, when the character is gone or when
        // another photo is being made.
        val chat = chat(chatId) ?: return
        val target = chat.messages.firstOrNull { it.id == chat.pendingPhoto } ?: return
        val character = character(chat.characterId) ?: return
        if (photographing != null) return
        photographing = chatId
        viewModelScope.launch {
            try {
                // A reply with no persona and an image-prompt instruction serves as the prompt; it
                // is not charged and does not set sending.
                val prompt = AiClient(pcTransport).reply(data.profile, character, null, chat, key(), "[BILDPROMPT] Beschreibe das Foto dieses Moments.")
                val png = LocalImageClient(transport = pcTransport).generate(prompt, character.photoSeed)
                // The image file is written on IO before the chat refers to it.
                withContext(Dispatchers.IO) { savePhotoBytes(target, png) }
                // The photo is stored under the id of the message that waited for it, and that id
                // also becomes the message's imageId.
                updateChat(chatId) { c -> c.copy(pendingPhoto = "", messages = c.messages.map { if (it.id == target.id) it.copy(imageId = target.id) else it }) }
            } catch (failure: Exception) {
                // pendingPhoto stays set on failure, so the same message can be tried again.
                error = failure.text("Die Bild-KI ist nicht erreichbar. Das Foto bleibt vorgemerkt.")
            } finally {
                photographing = null
            }
        }
    }

    /**
     * Reads from Storage on the caller's thread.
     */
    fun photoBytes(id: String): ByteArray = storage.photo(id)

    fun saveMoment(imageId: String, characterId: String, caption: String) = change { it.saveEventMoment(imageId, characterId, caption) }

    /**
     * Editing goes through the same update as saving, with the image id naming the moment.
     */
    fun editMoment(imageId: String, characterId: String, caption: String) = saveMoment(imageId, characterId, caption)

    // Local AI settings

    fun saveProvider(p: Profile, key: String): Boolean {
        // validateEndpoint returns a message or null; an invalid endpoint stops here, before the
        // key or the profile is stored.
        AiClient.validateEndpoint(p.endpoint)?.let {
            error = it
            return false
        }
        // A blank key leaves the stored key as it is; only removeKey writes an empty one.
        if (key.isNotBlank()) storage.savePrivateText(KEY, key)
        // The notice appears only when the profile rules passed.
        return profile(p).also { if (it) notice = "Einstellungen gespeichert" }
    }

    fun hasKey() = key().isNotBlank()

    fun removeKey() = storage.savePrivateText(KEY, "")

    private fun key() = storage.privateText(KEY)

    /**
     * Runs inside maintain, so the import work happens on IO while maintenance is shown.
     */
    fun importLegacy(uri: Uri? = null) = maintain("Die Geschichten wurden übernommen.", "Die Geschichten konnten nicht übernommen werden.") {
        // Reads data on the IO thread; the result then replaces data on Main.
        val next = importLegacy(uri, data)
        withContext(Dispatchers.Main) {
            data = next
            // Only the import without a uri sets legacyServerImported, through change, which also
            // saves.
            if (uri == null) change { it.copy(legacyServerImported = true) }
        }
    }

    // Wallet

    fun topUp(amount: Int) = change {
        // The top-up adds to permanent Nova and puts its entry first, with the entry list kept to
        // its newest 300.
        it.copy(wallet = it.wallet.copy(
            permanent = it.wallet.permanent + amount,
            entries = (listOf(Entry(label = "Test-Nova aufgeladen · lokal", amount = amount)) + it.wallet.entries).take(300),
        ))
    }.also { if (it) notice = "$amount Test-Nova gutgeschrieben" }

    /**
     * Rejected while a pass is active today; otherwise adds 1,400 permanent Nova.
     */
    fun activatePass() = change {
        val today = LocalDate.now()
        require(!it.wallet.hasPass(today)) { "Die Demo ist bereits aktiv." }
        it.copy(wallet = it.wallet.copy(
            permanent = it.wallet.permanent + 1_400,
            passUntil = today.plusDays(29).toString(),
            entries = (listOf(Entry(label = "Astra Pass · 30-Tage-Demo · lokal", amount = 1_400)) + it.wallet.entries).take(300),
        ))
    }

    /**
     * Which reward applies and whether it was already claimed is decided inside wallet.claim.
     */
    fun claimDailyReward() = change { it.copy(wallet = it.wallet.claim(LocalDate.now())) }

    // Event

    fun eventSpin(count: Int) = change { it.spinEvent(count) }

    /**
     * The check-in day is taken from utcDay().
     */
    fun eventCheckIn() = change { it.copy(event = it.event.checkIn(utcDay())) }

    fun eventPack(amount: Int) = change { it.claimEventPack(amount) }

    fun eventLike(id: String) = change { it.likeEventMoment(id) }

    fun settleEvent() = change { it.settleEvent() }

    // Backup and storage

    fun exportBackup(uri: Uri, password: CharArray) {
        // The snapshot is taken on Main before the work moves to IO.
        val snapshot = data
        // The password is handed to maintain, which overwrites it once the work has ended.
        maintain("Sicherung gespeichert", "Die Sicherung konnte nicht erstellt werden.", password) { exportBackup(uri, password, snapshot) }
    }

    /**
     * Shows no notice on success; the filled preview takes its place.
     */
    fun readBackup(uri: Uri, password: CharArray) =
        maintain(null, "Die Sicherung konnte nicht gelesen werden.", password) {
            val contents = readBackupFile(uri, password)
            withContext(Dispatchers.Main) { backupPreview = contents }
        }

    fun restoreBackup() {
        // The preview is taken and cleared first, so a second tap cannot restore it again.
        val contents = backupPreview ?: return
        backupPreview = null
        maintain("Sicherung wiederhergestellt", "Die Sicherung konnte nicht wiederhergestellt werden.") {
            // staged.first is the new AppData and staged.second the photos it created.
            val staged = stageBackup(contents)
            try {
                applyStagedBackup(staged)
            } catch (failure: Exception) {
                // Photos created for a restore that could not be applied are deleted, and the
                // failure goes on to maintain's error message.
                deleteCreatedPhotos(staged.second)
                throw failure
            }
            withContext(Dispatchers.Main) {
                data = staged.first
                // Data from a restored backup replaces the unread file, so fatal is cleared and
                // change works again.
                fatal = null
                refreshStorageInfo()
            }
        }
    }

    fun dismissBackup() { backupPreview = null }

    fun refreshStorageInfo() {
        // Counts against the current snapshot while the file work runs on IO.
        val snapshot = data
        viewModelScope.launch(Dispatchers.IO) {
            val (count, bytes, unused) = photoStorageInfo(snapshot)
            withContext(Dispatchers.Main) {
                // Bytes shown in MiB with one decimal in German format: 3,670,016 bytes gives 3,5
                // MiB.
                storageInfo = "$count Bilder · ${String.format(Locale.GERMANY, "%.1f", bytes / 1_048_576.0)} MiB"
                unusedPhotoCount = unused
            }
        }
    }

    fun cleanUnusedPhotos() {
        // The snapshot decides which photos are still in use; countPrunedPhotos returns how many
        // it removed.
        val snapshot = data
        maintain(null, "Die Bilder konnten nicht entfernt werden.") {
            val removed = countPrunedPhotos(snapshot)
            withContext(Dispatchers.Main) {
                notice = "$removed Bilder entfernt"
                refreshStorageInfo()
            }
        }
    }

    /** Runs storage work off the main thread while maintenance is shown; a failure shows its message. */
    private fun maintain(done: String?, failed: String, password: CharArray? = null, work: suspend () -> Unit) {
        // A call made while maintenance is running is dropped.
        if (maintenance) return
        maintenance = true
        viewModelScope.launch {
            try {
                // work runs on IO; notice and error are set afterwards on the launching
                // coroutine's dispatcher.
                withContext(Dispatchers.IO) { work() }
                done?.let { notice = it }
            } catch (failure: Exception) {
                error = failure.text(failed)
            } finally {
                // The password chars are overwritten with spaces whether the work succeeded or
                // failed.
                password?.fill(' ')
                maintenance = false
            }
        }
    }

    companion object {
        /**
         * Name under which the provider key is kept in Storage's private text.
         */
        private const val KEY = "provider-key"

        /** Writes a gift message: stock first, the rest paid with Nova, points and event scores. */
        fun applyGift(gift: Gift, quantity: Int, chatId: String, message: Message, data: AppData): AppData {
            // quoteGift splits the quantity into gifts taken from stock (owned) and gifts to buy,
            // with their Nova cost.
            val quote = quoteGift(gift, quantity, data.inventory)
            val wallet = if (quote.cost > 0) data.wallet.spend(quote.cost, "Geschenk · ${gift.name} ×${quote.buy}", LocalDate.now()) else data.wallet
            // A negative stock counts as 0 before the owned gifts are taken off, so stock 2 and
            // owned 2 leave 0.
            val stock = (data.inventory[gift.id] ?: 0).coerceAtLeast(0) - quote.owned
            val event = data.event
            // While the event is active, only pumpkin and ghost gifts add their quantity to this
            // chat's gift score.
            val gifted = if (event.active() && gift.id in setOf("pumpkin", "ghost")) {
                event.copy(giftScores = event.giftScores + (chatId to (event.giftScores[chatId] ?: 0) + quantity))
            } else event
            return data.copy(
                wallet = wallet,
                inventory = data.inventory + (gift.id to stock),
                event = gifted,
                chats = data.chats.map { if (it.id == chatId) it.copy(messages = it.messages + message, pendingGift = message.id, updated = message.time) else it },
            ).withPoints(chatId, if (gift.id == "camera") 200 * quantity else 0)
        }

        /** Relationship points earned in a chat; while the event runs they count for its ranking too. */
        private fun AppData.withPoints(chatId: String, points: Int): AppData {
            // A missing chat or zero or negative points leaves the data as it was.
            val chat = chats.firstOrNull { it.id == chatId } ?: return this
            if (points <= 0) return this
            // The points go to the chat's affinity, to the character's total from pointsFor, and,
            // while the event is active, to this chat's relationship score.
            return copy(
                chats = chats.map { if (it.id == chatId) it.copy(affinity = it.affinity + points) else it },
                relationshipPoints = relationshipPoints + (chat.characterId to pointsFor(chat.characterId) + points),
                event = if (event.active()) event.copy(relationshipScores = event.relationshipScores + (chatId to (event.relationshipScores[chatId] ?: 0) + points)) else event,
            )
        }

        /** The German message of a broken rule, or the fallback for anything else. */
        private fun Throwable.text(fallback: String): String =
            message?.takeIf { (this is IllegalStateException || this is IllegalArgumentException) && it != "Failed requirement." } ?: fallback
    }
}
