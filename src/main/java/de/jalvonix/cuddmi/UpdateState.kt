/*
 * Immutable snapshot of update-check progress, release info and whether checks run automatically.
 */
package de.jalvonix.cuddmi

data class UpdateState(
    val release: AppRelease? = null,
    val status: String = "Bereit zur Updateprüfung.",
    val busy: Boolean = false,
    val ready: Boolean = false,
    val progress: Int? = null,
    val automatic: Boolean = false,
    val error: Boolean = false,
)
