/*
 * Holds event progress as one immutable value; every field has a default, so a no-argument
 * construction gives zero counters, empty collections and false flags.
 */
package de.jalvonix.cuddmi

/**
 * As a data class, updates go through copy, and equality compares every field, collections
 * included.
 */
data class EventState(
    val checkIns: Int = 0,
    val lastCheckIn: String = "",
    val freeSpins: Int = 0,
    val misses: Int = 0,
    val spins: Int = 0,
    val lastPrizes: List<EventPrize> = emptyList(),
    val relationshipScores: Map<String, Int> = emptyMap(),
    val giftScores: Map<String, Int> = emptyMap(),
    val skipAnimation: Boolean = false,
    val claimedPacks: Set<Int> = emptySet(),
    val settledAt: Long = 0L,
    val awards: List<EventAward> = emptyList(),
    val rewardsSeen: Boolean = false,
    val id: String = "halloween-2026",
    val title: String = "Verhexte Herzen",
    val starts: String = "2026-10-17",
    val ends: String = "2026-11-08"
)
