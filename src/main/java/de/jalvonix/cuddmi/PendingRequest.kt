/*
 * Tracks one running request: its action, start time, partial text so far and status.
 */
package de.jalvonix.cuddmi

data class PendingRequest(
    val id: String = newId(),
    val action: String = "send",
    val startedAt: Long = System.currentTimeMillis(),
    val partial: String = "",
    val status: String = "waiting"
)
