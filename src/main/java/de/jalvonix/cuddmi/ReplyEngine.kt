/*
 * A reply mode of a chat: its id, name, the Nova one reply costs, the relationship points it earns,
 * its token budget and a short description.
 */
package de.jalvonix.cuddmi

data class ReplyEngine(val id: String, val name: String, val price: Int, val points: Int, val tokens: Int, val description: String)
