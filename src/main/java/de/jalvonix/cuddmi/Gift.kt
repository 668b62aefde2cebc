/*
 * Describes a gift with an integer price; eventOnly stays false unless set.
 */
package de.jalvonix.cuddmi

data class Gift(val id: String, val name: String, val symbol: String, val price: Int, val instruction: String, val eventOnly: Boolean = false)
