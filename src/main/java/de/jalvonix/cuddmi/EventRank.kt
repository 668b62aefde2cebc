/*
 * Records a chat's score together with its rank position.
 */
package de.jalvonix.cuddmi

data class EventRank(val chatId: String, val score: Int, val rank: Int)
