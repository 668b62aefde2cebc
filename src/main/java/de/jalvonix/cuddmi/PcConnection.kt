/*
 * Holds PC link settings; paired means a token of exactly 43 letters, digits, underscores or
 * hyphens.
 */
package de.jalvonix.cuddmi

data class PcConnection(
    val enabled: Boolean = false,
    val token: String = "",
    val deviceId: String = ""
) {
    val paired: Boolean get() = token.matches(Regex("[A-Za-z0-9_-]{43}"))
    val account: Boolean get() = deviceId in setOf("account", "legacy-account")
}
