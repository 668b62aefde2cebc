/*
 * Groups three required integers for a gift quote: owned, buy and cost.
 */
package de.jalvonix.cuddmi

data class GiftQuote(val owned: Int, val buy: Int, val cost: Int)
