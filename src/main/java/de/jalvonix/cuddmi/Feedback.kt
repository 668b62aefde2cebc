/*
 * Records one feedback entry; only chatId and reasons must be supplied, while id and time are
 * generated per instance.
 */
package de.jalvonix.cuddmi

data class Feedback(
    val id: String = newId(),
    val chatId: String,
    val messageId: String = "",
    val reasons: List<String>,
    val details: String = "",
    val time: Long = System.currentTimeMillis()
)
