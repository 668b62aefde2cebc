/*
 * Describes a user persona with name, age, gender, details, image and a default flag.
 */
package de.jalvonix.cuddmi

data class Persona(
    val id: String = newId(),
    val name: String,
    val age: Int = 25,
    val gender: String = "Non-binary",
    val details: String = "",
    val isDefault: Boolean = false,
    val image: String = ""
)
