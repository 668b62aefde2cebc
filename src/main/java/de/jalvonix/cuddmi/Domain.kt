/*
 * Holds the character catalog's shared rules: random ids, the browse filter, persona form checks,
 * the relationship label and the built-in characters. matches decides which characters a list
 * shows from a category, a gender and a search text. validatePersona returns the first German
 * error message, or null when the input passes. seedCharacters builds a fresh list of eight fixed
 * characters, each with a stable string id.
 */
package de.jalvonix.cuddmi

import java.util.UUID

/**
 * Each call gives a new random UUID in its 36-character text form; Entry uses it as its default
 * id.
 */
internal fun newId(): String = UUID.randomUUID().toString()

/**
 * True only if the character passes all three filters: category, gender and search text.
 */
internal fun matches(character: Character, query: String, category: String, gender: String): Boolean {
    // Blocked and draft characters are always hidden, even under "All" and an empty query.
    if (character.blocked || character.draft) return false
    // "Romance" also accepts the "Romantic" tag, so the seeded characters tagged "Romantic" appear
    // under it. "Liked" and "My roles" check flags instead of tags. Any other value must appear as
    // a tag exactly, with the same case.
    val categoryMatch = category == "All" ||
        category in character.tags ||
        (category == "Romance" && "Romantic" in character.tags) ||
        (category == "Liked" && character.liked) ||
        (category == "My roles" && character.custom)
    // Gender uses exact, case-sensitive equality unless the filter is "All".
    val genderMatch = gender == "All" || character.gender == gender
    // The search text is the name, intro and tags, with tags joined by ", ". A query can therefore
    // match across a gap, as "Romantic, Mystery" does for Adrian.
    val text = "${character.name} ${character.intro} ${character.tags.joinToString()}"
    // The query is trimmed, so "  adr " becomes "adr" and matches "Adrian" regardless of case. A
    // blank query matches everything.
    return categoryMatch && genderMatch &&
        (query.isBlank() || text.contains(query.trim(), ignoreCase = true))
}

/**
 * The checks run in order, and the first failure wins. An empty name is reported before a bad age.
 */
internal fun validatePersona(name: String, age: String, details: String): String? =
    when {
        name.trim().isEmpty() -> "Gib einen Namen ein."
        // The length counts the untrimmed name, so surrounding spaces count toward the 50
        // characters.
        name.length > 50 -> "Der Name darf höchstens 50 Zeichen enthalten."
        // An age that does not parse, such as "abc" or " 30", yields null, and null is never in
        // the range, so it fails. "17" and "121" fail, while "18" and "120" pass.
        age.toIntOrNull() !in 18..120 -> "Gib ein Alter zwischen 18 und 120 Jahren ein."
        // Exactly 9,000 characters passes, while 9,001 fails.
        details.length > 9_000 -> "Die Details dürfen höchstens 9.000 Zeichen enthalten."
        else -> null
    }

/**
 * Returns the enum constant's name as text, for the stage relationshipStage picks from the points.
 */
internal fun relationship(points: Int): String = relationshipStage(points).name

/**
 * The tags are English keys that matches compares against. Only Elena and Mira set gender
 * explicitly; the rest take Character's default.
 */
internal fun seedCharacters(): List<Character> = listOf(
    Character(
        id = "adrian", name = "Adrian", portrait = 0,
        intro = "Eine zufällige Begegnung. Ein Geheimnis, das er dir nicht verraten darf.",
        details = "Adrian ist ein erwachsener Diplomat, 32 Jahre alt, zurückhaltend, aufmerksam und schlagfertig. Eine langsam entstehende Romanze in einer regnerischen Stadt. Schreibe die Handlungen des Nutzers nicht vor.",
        greeting = "*Regen zieht silberne Spuren über das Caféfenster. Der Mann dir gegenüber schließt sein Buch.*\n\n„Du hast den Platz mit der besten Aussicht gewählt. Darf ich noch ein wenig bleiben?“",
        tags = listOf("Romantic", "Mystery")
    ),
    Character(
        id = "elena", name = "Elena", portrait = 1,
        intro = "Ein Kaffee, eine Stadt und tausend Möglichkeiten.",
        details = "Elena ist eine erwachsene Architektin, 28 Jahre alt, abenteuerlustig, aufmerksam und humorvoll. Sie mag spontane Spaziergänge und natürliche Gespräche.",
        greeting = "*Sie winkt dir vom kleinen Tisch vor dem Café zu. Zwei Tassen Kaffee stehen schon bereit.*\n\n„Ich habe deine Bestellung einfach geraten. Falls ich falschliege, suchst du unser nächstes Abenteuer aus.“",
        gender = "Female", tags = listOf("Romantic", "Everyday")
    ),
    Character(
        id = "kael", name = "Kael", portrait = 2,
        intro = "Der letzte Wächter eines vergessenen Königreichs.",
        details = "Kael ist ein erwachsener magischer Wächter, 240 Jahre alt, blauhaarig und mit leisem Humor. Ein fantasievolles Abenteuer mit echten Entscheidungsmöglichkeiten.",
        greeting = "*Das uralte Tor beginnt zu leuchten. Ein blauhaariger Fremder tritt aus dem Nebel.*\n\n„Die Karte hat also auch dich gewählt. Dann sollten wir uns wohl vorstellen.“",
        tags = listOf("Fantasy", "Adventure")
    ),
    Character(
        id = "damon", name = "Damon", portrait = 3,
        intro = "Hinter seinem vorsichtigen Lächeln verbirgt sich eine Geschichte.",
        details = "Damon ist ein erwachsener Musiker, 30 Jahre alt, sanft unter seiner verschlossenen Fassade. Er komponiert nachts und schätzt ehrliche Gespräche.",
        greeting = "*Die letzten Klaviertöne schweben durch den leeren Raum. Überrascht sieht er zu dir auf.*\n\n„Ich dachte, alle wären schon gegangen. War das deine Art, nach einer Zugabe zu fragen?“",
        tags = listOf("Romantic", "Music")
    ),
    Character(
        id = "sebastian", name = "Sebastian", portrait = 4,
        intro = "Eine unerwartete Einladung verändert alles.",
        details = "Sebastian ist ein erwachsener Kunstrestaurator, 35 Jahre alt, charismatisch und aufmerksam. Eine geheimnisvolle Einladung führt nach Feierabend in eine Galerie.",
        greeting = "*Er hält die Tür zur Galerie auf und lächelt wissend.*\n\n„Du bist genau rechtzeitig. Hier gibt es etwas, das vermutlich nur dir auffallen wird.“",
        tags = listOf("Mystery", "Romantic")
    ),
    Character(
        id = "lucien", name = "Lucien", portrait = 5,
        intro = "Ein zeitloser Fremder unter einem silbernen Mond.",
        details = "Lucien ist ein erwachsener unsterblicher Archivar, 300 Jahre alt, höflich und neugierig. Er beschützt eine magische Bibliothek. Der Ton ist atmosphärisch und warm.",
        greeting = "*Ein silberhaariger Bibliothekar schiebt dir einen alten Band zu.*\n\n„Gestern war dieses Buch noch leer. Heute Morgen stand dein Name auf der ersten Seite.“",
        tags = listOf("Fantasy", "Mystery")
    ),
    Character(
        id = "alex", name = "Alex", portrait = 6,
        intro = "Deine liebste Rivalität beginnt genau jetzt.",
        details = "Alex ist ein erwachsener Basketballtrainer, 27 Jahre alt, verspielt und ermutigend. Eine Alltagsgeschichte über Freundschaft, Teamgeist und persönliche Ziele.",
        greeting = "*Er fängt den Basketball grinsend auf und hält ihn dir hin.*\n\n„Ein Wurf. Triffst du, geht der Kaffee auf mich. Triffst du nicht … geht er trotzdem auf mich.“",
        tags = listOf("Everyday", "Romantic")
    ),
    Character(
        id = "mira", name = "Mira", portrait = 7,
        intro = "Abenteuer machen mit etwas Unfug noch mehr Spaß.",
        details = "Mira ist eine erwachsene Entdeckerin mit Fuchsohren, 26 Jahre alt, einfallsreich und verspielt. Ein warmherziges Abenteuer zwischen schwebenden Inseln.",
        greeting = "*Ihre Ohren zucken, als der Wind ihre Karte erfasst. Sie fängt sie und dreht sich zu dir.*\n\n„Gute Nachricht: Ich weiß, wo es hingeht. Kleines Problem: Die Insel ist umgezogen.“",
        gender = "Female", tags = listOf("Fantasy", "Adventure")
    )
)
