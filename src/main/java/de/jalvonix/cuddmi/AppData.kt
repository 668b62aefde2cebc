/*
 * Bundles the profile, characters, chats, wallet, event and other app state into one immutable
 * value. The defaults give a starting state with the seeded characters and an inventory holding
 * one heart. Changed versions are made with copy.
 */
package de.jalvonix.cuddmi

data class AppData(
    val profile: Profile = Profile(),
    val characters: List<Character> = seedCharacters(),
    val personas: List<Persona> = listOf(),
    val chats: List<Chat> = listOf(),
    val wallet: Wallet = Wallet(),
    val searches: List<String> = listOf(),
    val history: List<String> = listOf(),
    val inventory: Map<String, Int> = mapOf("heart" to 1),
    val relationshipPoints: Map<String, Int> = mapOf(),
    val feedback: List<Feedback> = listOf(),
    val inspirationUses: Int = 0,
    val event: EventState = EventState(),
    val moments: List<Moment> = listOf(),
    val archivedEvents: List<EventState> = listOf(),
    val legacyImported: Boolean = false,
    val legacyServerImported: Boolean = false,
    val legacyNotes: String = "",
)
