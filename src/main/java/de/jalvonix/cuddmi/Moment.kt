/*
 * Records one image shown for a character, with caption, liked and hidden flags, and time.
 */
package de.jalvonix.cuddmi

data class Moment(
    val id: String = newId(),
    val imageId: String,
    val characterId: String,
    val caption: String = "",
    val liked: Boolean = false,
    val hidden: Boolean = false,
    val time: Long = System.currentTimeMillis()
)
