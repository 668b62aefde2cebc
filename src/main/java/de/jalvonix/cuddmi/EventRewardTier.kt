/*
 * Describes a reward tier by its number, its title and a bubble flag.
 */
package de.jalvonix.cuddmi

data class EventRewardTier(val tier: Int, val title: String, val bubble: Boolean)
