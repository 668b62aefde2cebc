/*
 * Holds one chat entry. Id and time are filled at construction, while reaction, gift and image
 * fields default to zero or empty.
 */
package de.jalvonix.cuddmi

import androidx.annotation.Keep

@Keep
data class Message(
    val id: String = newId(),
    val role: String, // sender role, e.g. "user"
    val text: String,
    val time: Long = System.currentTimeMillis(),
    val reaction: Int = 0,
    val edited: Boolean = false,
    val giftId: String = "",
    val giftQuantity: Int = 0,
    val imageId: String = "",
)
