/*
 * Immutable chat record that ties messages, memories and any pending request to one characterId,
 * the only argument without a default.
 */
package de.jalvonix.cuddmi

/**
 * Changes are made through copy(), which keeps the existing updated value unless a new one is
 * passed, so updated holds creation time in epoch milliseconds until set explicitly.
 */
data class Chat(
    val id: String = newId(),
    val characterId: String,
    val personaId: String = "",
    val title: String = "",
    val memory: String = "",
    val mode: String = "Natural",
    val messages: List<Message> = emptyList(),
    val pinned: Boolean = false,
    val archived: Boolean = false,
    val affinity: Int = 0,
    val updated: Long = System.currentTimeMillis(),
    val memories: List<Memory> = emptyList(),
    val autoMemory: Boolean = true,
    val memoryCheckpoint: String = "",
    val pendingGift: String = "",
    val engine: String = "spark",
    val pendingPhoto: String = "",
    val request: PendingRequest? = null,
    val draft: String = ""
)
