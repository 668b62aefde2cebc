/*
 * Fixed tables for relationship stages, gifts, reply engines and feedback reasons, with pure
 * helpers over them. Points resolve to a stage and a level, gift quotes combine inventory with
 * price, and memory and chat edits return copies instead of mutating.
 */
package de.jalvonix.cuddmi

/**
 * Order matters: thresholds must rise from zero, because relationshipStage takes the last entry
 * reached and needs the first one to always match.
 */
val relationshipStages = listOf(
    RelationshipStage("Begegnung", 1, 0, 90, "Jede Begegnung hinterlässt ihre Spuren in eurer gemeinsamen Geschichte."),
    RelationshipStage("Vertrautheit", 20, 1_710, 120, "Gemeinsame Momente finden zu einem Rhythmus, der nur euch gehört."),
    RelationshipStage("Vertrauen", 40, 4_110, 240, "Vertrauen wächst, wenn Ehrlichkeit auf Verständnis trifft."),
    RelationshipStage("Innige Liebe", 60, 8_910, 450, "Die Zuneigung wird tiefer und jeder erhält einen besonderen Platz im Herzen des anderen."),
    RelationshipStage("Seelenverwandt", 80, 17_910, 900, "Ein seltenes Verständnis entsteht, das über Worte hinausgeht."),
    RelationshipStage("Ewigkeit", 100, 35_910, 0, "Gemeinsam geht ihr Seite an Seite über das Ende der Zeit hinaus."),
)

val giftsCatalog = listOf(
    Gift("camera", "Mitternachtskamera", "📸", 40, "Ein besonderes Halloween-Foto und 200 Beziehungspunkte pro Kamera.", eventOnly = true),
    Gift("heart", "Herzschlüssel", "🗝", 5, "Öffne dein Herz und verrate ein bisher verborgenes Gefühl zur Nutzerfigur."),
    Gift("letter", "Brief", "💌", 10, "Schreibe einen persönlichen Brief an die Nutzerfigur, passend zur bisherigen Geschichte."),
    Gift("fairytale", "Märchenbuch", "📖", 10, "Erzähle ein kurzes Märchen, das eure gemeinsame Geschichte aufgreift."),
    Gift("mood", "Stimmung", "🔮", 5, "Beschreibe deine gegenwärtige Stimmung und was sie in der Szene ausgelöst hat."),
    Gift("pumpkin", "Kürbis-Anhänger", "🎃", 0, "Reagiere auf einen geschenkten Kürbis-Anhänger.", eventOnly = true),
    Gift("ghost", "Halloween-Geist", "👻", 0, "Reagiere auf einen verspielten Halloween-Geist als Geschenk.", eventOnly = true),
)

val replyEngines = listOf(
    ReplyEngine("zenith", "Zenit", 5, 20, 1_200, "Ausführlich und atmosphärisch"),
    ReplyEngine("eclipse", "Finsternis", 10, 20, 1_600, "Viel Raum für komplexe Geschichten"),
    ReplyEngine("nebula", "Nebel", 2, 5, 700, "Ausgewogen und lebendig"),
    ReplyEngine("spark", "Funke", 1, 3, 400, "Kompakt und direkt"),
)

val messageFeedbackReasons = listOf(
    "Wirre Logik", "Vergesslich", "Öde", "Unsicher", "Wiederholt", "Unpassend", "Zu früh", "Sprachproblem",
    "Für mich gesprochen", "Kauderwelsch", "Zu lang", "Zu kurz", "Langsam", "Zu kitschig", "Sonstiges",
)

// Highest stage whose point threshold has been reached.
fun relationshipStage(points: Int) = relationshipStages.last { points.coerceAtLeast(0) >= it.points }

/**
 * The level is the stage's base level plus whole steps inside the stage: 2000 points lands in the
 * 1710 stage with step 120, so 20 + 290/120 = 22. A step of zero marks the last stage, which is
 * fixed at 100.
 */
fun relationshipLevel(points: Int): Int {
    val stage = relationshipStage(points)
    if (stage.step == 0) return 100
    return stage.level + (points.coerceAtLeast(0) - stage.points) / stage.step
}

/**
 * A stored total wins; otherwise affinity is summed over this character's chats.
 */
fun AppData.pointsFor(characterId: String) =
    relationshipPoints[characterId] ?: chats.filter { it.characterId == characterId }.sumOf { it.affinity }

/**
 * Owned stock is used first: 5 of a price-10 gift with 3 owned gives 2 purchased, costing 20.
 * Missing or negative stock counts as zero, and event-only gifts need stock for the whole
 * quantity.
 */
fun quoteGift(gift: Gift, quantity: Int, inventory: Map<String, Int>): GiftQuote {
    require(quantity in 1..99) { "Wähle eine Anzahl zwischen 1 und 99." }
    val owned = minOf(quantity, inventory[gift.id]?.coerceAtLeast(0) ?: 0)
    require(!gift.eventOnly || owned == quantity) { "Dieses Geschenk ist nur während eines Events erhältlich." }
    val purchased = quantity - owned
    return GiftQuote(owned, purchased, purchased * gift.price)
}

/**
 * Unknown ids fall back to the last engine.
 */
fun Chat.replyEngine() = replyEngines.firstOrNull { it.id == engine } ?: replyEngines.last()

/**
 * Blank lines are dropped, so detail indices count only non-blank lines.
 */
fun Memory.details() = text.lines().filter { it.isNotBlank() }

/**
 * Null deletes the detail; otherwise trimmed text replaces it, and the result is flagged neither
 * automatic nor in need of review.
 */
fun Memory.withDetail(index: Int, replacement: String?): Memory {
    val details = details().toMutableList()
    require(index in details.indices) { "Dieses Detail ist nicht mehr vorhanden." }
    if (replacement == null) details.removeAt(index)
    else {
        require(replacement.isNotBlank() && replacement.length <= 2_000) {
            "Ein Detail muss zwischen 1 und 2000 Zeichen enthalten."
        }
        details[index] = replacement.trim()
    }
    return copy(text = details.joinToString("\n"), automatic = false, needsReview = false)
}

/**
 * Memories that cite a removed message go too, and pending gift or photo ids
 * that point at removed messages are emptied.
 */
fun Chat.withoutMessages(ids: Set<String>) = copy(
    messages = messages.filterNot { it.id in ids },
    memories = memories.filter { memory -> memory.sourceIds.none { it in ids } },
    pendingGift = pendingGift.takeUnless { it in ids }.orEmpty(),
    pendingPhoto = pendingPhoto.takeUnless { it in ids }.orEmpty(),
)
