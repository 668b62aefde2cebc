package de.jalvonix.cuddmi

import androidx.annotation.Keep

/**
 * A reviewable memory; it carries the source-message references.
 */
@Keep
data class Memory(
    val id: String = newId(),
    val text: String,
    /** Source message ids. */
    val sourceIds: List<String> = emptyList(),
    val automatic: Boolean = true,
    /** Open category, "Szene" by default. */
    val subject: String = "Szene",
    /** Normalizable fact identity used to detect conflicting facts; empty if none. */
    val factKey: String = "",
    /** Set on fact conflicts instead of silently overwriting a fact. */
    val needsReview: Boolean = false,
)
