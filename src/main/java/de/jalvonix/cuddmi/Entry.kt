/*
 * A labeled amount with a random id and a creation time that defaults to now.
 */
package de.jalvonix.cuddmi

data class Entry(val id: String = newId(), val label: String, val amount: Int, val time: Long = System.currentTimeMillis())
