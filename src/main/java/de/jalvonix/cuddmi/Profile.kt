/*
 * User settings: name, bio, global memory, model endpoint, reply length, language and interest,
 * with demo mode on by default.
 */
package de.jalvonix.cuddmi

data class Profile(
    val name: String = "",
    val bio: String = "",
    val globalMemory: String = "",
    val endpoint: String = "",
    val model: String = "",
    val demo: Boolean = true,
    val replyLength: Int = 600,
    val language: String = "Deutsch",
    val interestedIn: String = "All"
)
