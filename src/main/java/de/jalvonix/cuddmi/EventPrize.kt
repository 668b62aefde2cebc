/*
 * Pairs a gift id with how many of that gift are awarded.
 */
package de.jalvonix.cuddmi

data class EventPrize(val giftId: String, val quantity: Int)
