/*
 * Converts the whole app state between AppData and one JSON string. encode writes every section
 * (profile, characters, personas, chats with their nested messages, memories and pending request,
 * wallet, lists, count maps, events and moments) and always stamps version 5. decode reads the
 * same keys back, accepts versions 1 to 5, fills absent optional fields with defaults and then
 * applies the version migrations. Both methods must agree on every key name, so renaming a key on
 * only one side silently loses that field on the next load.
 */
package de.jalvonix.cuddmi

import org.json.JSONException
import org.json.JSONObject

object DataCodec {

    fun encode(d: AppData): String {
        val out = JSONObject()
        // decode's range check and its version migrations compare against this number, so raising
        // it means changing both places.
        out.put("version", 5)
        out.put("legacyImported", d.legacyImported)
        out.put("legacyServerImported", d.legacyServerImported)
        out.put("legacyNotes", d.legacyNotes)

        val profile = JSONObject()
        with(d.profile) {
            profile.put("name", name)
            profile.put("bio", bio)
            // globalMemory is stored under "memory", and decode reads it from that same key.
            profile.put("memory", globalMemory)
            profile.put("endpoint", endpoint)
            profile.put("model", model)
            profile.put("demo", demo)
            profile.put("length", replyLength)
            profile.put("language", language)
            profile.put("interestedIn", interestedIn)
        }
        out.put("profile", profile)

        out.put("characters", json(d.characters.map { c ->
            JSONObject().apply {
                put("id", c.id)
                put("name", c.name)
                put("intro", c.intro)
                put("details", c.details)
                put("greeting", c.greeting)
                put("gender", c.gender)
                put("tags", json(c.tags))
                put("portrait", c.portrait)
                put("image", c.image)
                put("custom", c.custom)
                put("liked", c.liked)
                put("blocked", c.blocked)
                put("draft", c.draft)
                put("author", c.author)
                put("visualDescription", c.visualDescription)
                // Writing photoSeed explicitly keeps it stable, because decode only derives a seed
                // from the id when this key is absent.
                put("photoSeed", c.photoSeed)
            }
        }))

        out.put("personas", json(d.personas.map { p ->
            JSONObject().apply {
                put("id", p.id)
                put("name", p.name)
                put("age", p.age)
                put("gender", p.gender)
                put("details", p.details)
                put("default", p.isDefault)
                put("image", p.image)
            }
        }))

        out.put("chats", json(d.chats.map { chat ->
            JSONObject().apply {
                put("id", chat.id)
                // The character id goes under "character", which decode reads with getString, so a
                // chat without it fails the whole decode.
                put("character", chat.characterId)
                put("persona", chat.personaId)
                put("title", chat.title)
                put("memory", chat.memory)
                put("mode", chat.mode)
                put("pinned", chat.pinned)
                put("archived", chat.archived)
                put("affinity", chat.affinity)
                put("updated", chat.updated)
                put("messages", json(chat.messages.map { m ->
                    JSONObject().apply {
                        put("id", m.id)
                        put("role", m.role)
                        put("text", m.text)
                        put("time", m.time)
                        put("reaction", m.reaction)
                        put("edited", m.edited)
                        // Gift, quantity and image ids go under shorter keys that decode reads
                        // back with optString and optInt, so they may be absent.
                        put("gift", m.giftId)
                        put("quantity", m.giftQuantity)
                        put("image", m.imageId)
                    }
                }))
                put("memories", json(chat.memories.map { memory ->
                    JSONObject().apply {
                        put("id", memory.id)
                        put("text", memory.text)
                        put("sources", json(memory.sourceIds))
                        put("automatic", memory.automatic)
                        put("subject", memory.subject)
                        put("factKey", memory.factKey)
                        put("needsReview", memory.needsReview)
                    }
                }))
                put("autoMemory", chat.autoMemory)
                put("checkpoint", chat.memoryCheckpoint)
                put("pendingGift", chat.pendingGift)
                put("engine", chat.engine)
                put("pendingPhoto", chat.pendingPhoto)
                put("draft", chat.draft)
                // The request object is written only when one exists; decode reads it with
                // optJSONObject, so a missing key turns back into null.
                chat.request?.let { request ->
                    put("request", JSONObject()
                        .put("id", request.id)
                        .put("action", request.action)
                        .put("startedAt", request.startedAt)
                        .put("partial", request.partial)
                        .put("status", request.status))
                }
            }
        }))

        val wallet = JSONObject()
        with(d.wallet) {
            wallet.put("permanent", permanent)
            wallet.put("daily", daily)
            wallet.put("claimed", claimedDay)
            wallet.put("pass", passUntil)
            wallet.put("entries", json(entries.map { entry ->
                JSONObject().apply {
                    put("id", entry.id)
                    put("label", entry.label)
                    put("amount", entry.amount)
                    put("time", entry.time)
                }
            }))
        }
        out.put("wallet", wallet)

        out.put("searches", json(d.searches))
        out.put("history", json(d.history))
        // JSONObject(Map) makes the map keys field names; decode reads them back through ints.
        out.put("inventory", JSONObject(d.inventory))
        out.put("relationships", JSONObject(d.relationshipPoints))
        out.put("inspirationUses", d.inspirationUses)
        out.put("feedback", json(d.feedback.map { item ->
            JSONObject().apply {
                put("id", item.id)
                put("chat", item.chatId)
                put("message", item.messageId)
                put("reasons", json(item.reasons))
                put("details", item.details)
                put("time", item.time)
            }
        }))
        // The current event is always written, but decode still falls back to a fresh EventState
        // when the key is missing.
        out.put("event", toJson(d.event))
        out.put("archivedEvents", json(d.archivedEvents.map(::toJson)))
        out.put("moments", json(d.moments.map { moment ->
            JSONObject().apply {
                put("id", moment.id)
                put("image", moment.imageId)
                put("character", moment.characterId)
                put("caption", moment.caption)
                put("liked", moment.liked)
                put("hidden", moment.hidden)
                put("time", moment.time)
            }
        }))
        return out.toString()
    }

    @Throws(JSONException::class)
    fun decode(text: String): AppData {
        // Malformed text makes the JSONObject constructor throw JSONException, as the annotation
        // declares.
        val root = JSONObject(text)
        val version = root.getInt("version")
        // A version outside 1..5, for example 0 or 6, fails with IllegalArgumentException from
        // require and not with JSONException.
        require(version in 1..5) { "Diese Datenversion wird nicht unterstützt." }
        // Profile and wallet are mandatory: getJSONObject throws if either is missing, while most
        // other sections fall back to defaults.
        val profileJson = root.getJSONObject("profile")
        val walletJson = root.getJSONObject("wallet")

        // replyLength is clamped, so 50 becomes 100, 5000 becomes 2000 and a missing value becomes
        // 600. Version 1 ignores any stored language and forces "Deutsch".
        val profile = Profile(
            name = profileJson.optString("name"),
            bio = profileJson.optString("bio"),
            globalMemory = profileJson.optString("memory"),
            endpoint = profileJson.optString("endpoint"),
            model = profileJson.optString("model"),
            demo = profileJson.optBoolean("demo", true),
            replyLength = profileJson.optInt("length", 600).coerceIn(100, 2000),
            language = if (version == 1) "Deutsch" else profileJson.optString("language", "Deutsch"),
            interestedIn = profileJson.optString("interestedIn", "All")
        )

        // characters is a var because the version 1 migration replaces it. id and name are
        // required. The fallback photoSeed masks the id's hashCode with 0x7fffffff to clear the
        // sign bit, so a hash of -5 gives 2147483643, a non-negative value that stays the same for
        // a given id.
        var characters = list(root, "characters") { c ->
            Character(
                id = c.getString("id"),
                name = c.getString("name"),
                intro = c.optString("intro"),
                details = c.optString("details"),
                greeting = c.optString("greeting"),
                gender = c.optString("gender", "Male"),
                tags = strings(c, "tags"),
                portrait = c.optInt("portrait"),
                image = c.optString("image"),
                custom = c.optBoolean("custom"),
                liked = c.optBoolean("liked"),
                blocked = c.optBoolean("blocked"),
                draft = c.optBoolean("draft"),
                author = c.optString("author", "Cuddmi Lokal"),
                visualDescription = c.optString("visualDescription"),
                photoSeed = c.optInt("photoSeed", c.getString("id").hashCode() and 0x7fffffff)
            )
        }
        // The arguments are positional, so their order must match the Persona constructor; age
        // defaults to 25.
        val personas = list(root, "personas") { p ->
            Persona(p.getString("id"), p.getString("name"), p.optInt("age", 25), p.optString("gender"), p.optString("details"), p.optBoolean("default"), p.optString("image"))
        }
        // chats is a var for the version 1 migration. Each message needs id, role, text and time,
        // each chat needs updated, and memories default to automatic with subject "Szene".
        var chats = list(root, "chats") { c ->
            Chat(
                id = c.getString("id"),
                characterId = c.getString("character"),
                personaId = c.optString("persona"),
                title = c.optString("title"),
                memory = c.optString("memory"),
                mode = c.optString("mode", "Natural"),
                messages = list(c, "messages") { m ->
                    Message(m.getString("id"), m.getString("role"), m.getString("text"), m.getLong("time"), m.optInt("reaction"), m.optBoolean("edited"), m.optString("gift"), m.optInt("quantity"), m.optString("image"))
                },
                pinned = c.optBoolean("pinned"),
                archived = c.optBoolean("archived"),
                affinity = c.optInt("affinity"),
                updated = c.getLong("updated"),
                memories = list(c, "memories") { m ->
                    Memory(
                        m.getString("id"),
                        m.getString("text"),
                        strings(m, "sources"),
                        m.optBoolean("automatic", true),
                        m.optString("subject", "Szene"),
                        m.optString("factKey"),
                        m.optBoolean("needsReview")
                    )
                },
                autoMemory = c.optBoolean("autoMemory", true),
                memoryCheckpoint = c.optString("checkpoint"),
                pendingGift = c.optString("pendingGift"),
                engine = c.optString("engine", "spark"),
                pendingPhoto = c.optString("pendingPhoto"),
                request = c.optJSONObject("request")?.let { request ->
                    PendingRequest(
                        request.getString("id"),
                        request.getString("action"),
                        request.getLong("startedAt"),
                        request.optString("partial"),
                        request.optString("status", "waiting")
                    )
                },
                draft = c.optString("draft")
            )
        }
        // permanent and daily are read with getInt and must be present; the claimed day and the
        // pass are optional strings.
        val wallet = Wallet(
            permanent = walletJson.getInt("permanent"),
            daily = walletJson.getInt("daily"),
            claimedDay = walletJson.optString("claimed"),
            passUntil = walletJson.optString("pass"),
            entries = list(walletJson, "entries") { e ->
                Entry(e.getString("id"), e.getString("label"), e.getInt("amount"), e.getLong("time"))
            }
        )
        val searches = strings(root, "searches")
        val history = strings(root, "history")
        // Before version 3, any stored inventory is discarded and replaced with a single heart.
        val inventory = if (version < 3) mapOf("heart" to 1) else ints(root, "inventory")
        val relationships = ints(root, "relationships")
        val feedback = list(root, "feedback") { f ->
            Feedback(f.getString("id"), f.getString("chat"), f.optString("message"), strings(f, "reasons"), f.optString("details"), f.getLong("time"))
        }
        val inspirationUses = root.optInt("inspirationUses")
        // A missing or non-object event yields a default EventState instead of failing.
        val event = root.optJSONObject("event")?.toEvent() ?: EventState()
        val moments = list(root, "moments") { m ->
            Moment(m.getString("id"), m.getString("image"), m.getString("character"), m.optString("caption"), m.optBoolean("liked"), m.optBoolean("hidden"), m.getLong("time"))
        }
        val archivedEvents = list(root, "archivedEvents") { it.toEvent() }
        val importedLegacy = root.optBoolean("legacyImported")
        val importedServer = root.optBoolean("legacyServerImported")
        val importNotes = root.optString("legacyNotes")
        // AppData is built positionally, so this order must match its constructor exactly.
        var result = AppData(
            profile, characters, personas, chats, wallet, searches, history, inventory, relationships,
            feedback, inspirationUses, event, moments, archivedEvents, importedLegacy, importedServer, importNotes
        )

        // Version 1 data: replace built-in characters with the current seeds (keeping likes and blocks)
        // and swap unedited old greetings in their chats for the new ones.
        if (version == 1) {
            // The seeds are keyed by id, so each stored built-in character can be matched to its
            // current definition.
            val seeds = seedCharacters().associateBy { it.id }
            // A non-custom character whose id matches a seed is replaced by that seed, keeping
            // only its liked and blocked flags. Custom characters and ids with no seed stay as
            // they are.
            characters = characters.map { character ->
                if (!character.custom && seeds.containsKey(character.id))
                    seeds.getValue(character.id).copy(liked = character.liked, blocked = character.blocked) else character
            }
            chats = chats.map { chat ->
                val oldSeed = result.characters.firstOrNull { it.id == chat.characterId && !it.custom }
                // Both the old built-in character and its current seed must exist; otherwise the
                // chat is kept unchanged.
                val seed = seeds[chat.characterId]
                if (oldSeed != null && seed != null) {
                    // A message is replaced only when it comes from the assistant, has not been
                    // edited and matches the old greeting exactly, so user-edited or customised
                    // greetings survive.
                    val messages = chat.messages.map { message ->
                        if (message.role == "assistant" && !message.edited && message.text == oldSeed.greeting) message.copy(text = seed.greeting) else message
                    }
                    chat.copy(messages = messages)
                } else chat
            }
            // The result is rebuilt so that it carries both the migrated characters and the
            // migrated chats.
            result = result.copy(characters = characters, chats = chats)
        }
        return result
    }
}
