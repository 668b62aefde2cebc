/*
 * One result of a connection check: what was checked, whether it passed, and a German detail line.
 */
package de.jalvonix.cuddmi

data class ServiceCheck(val name: String, val ok: Boolean, val detail: String)
