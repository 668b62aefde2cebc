/*
 * Records the track, rank and reward tier a chat reached.
 */
package de.jalvonix.cuddmi

data class EventAward(val chatId: String, val track: String, val rank: Int, val tier: Int)
