/*
 * Immutable character record in which every field except name, intro, details and greeting has a
 * default, so those four are the only required arguments.
 */
package de.jalvonix.cuddmi

/**
 * photoSeed defaults from id, masking off the sign bit so it is never negative: a hash of -5
 * becomes 2147483643.
 */
data class Character(
    val id: String = newId(),
    val name: String,
    val intro: String,
    val details: String,
    val greeting: String,
    val gender: String = "Male",
    val tags: List<String> = emptyList(),
    val portrait: Int = 0,
    val image: String = "",
    val custom: Boolean = false,
    val liked: Boolean = false,
    val blocked: Boolean = false,
    val draft: Boolean = false,
    val author: String = "Cuddmi Lokal",
    val visualDescription: String = "",
    val photoSeed: Int = id.hashCode() and 0x7fffffff
)
