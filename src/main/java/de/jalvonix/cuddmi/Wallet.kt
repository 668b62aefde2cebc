/*
 * Tracks a Nova balance as a permanent amount plus a daily grant that counts only on the day it
 * was claimed; each claim or spend returns a new copy with a ledger entry prepended, keeping the
 * newest 300.
 */
package de.jalvonix.cuddmi

import java.time.LocalDate
import java.time.temporal.ChronoUnit

data class Wallet(
    val permanent: Int = 30,
    val daily: Int = 0,
    val claimedDay: String = "",
    val passUntil: String = "",
    val entries: List<Entry> = emptyList()
) {
    /**
     * A daily amount from an earlier day is ignored, so permanent 30 with daily 15 claimed
     * yesterday gives 30.
     */
    fun available(day: LocalDate): Int = permanent + if (claimedDay == day.toString()) daily else 0

    // An unparsable or empty passUntil counts as no pass.
    fun hasPass(day: LocalDate): Boolean = runCatching { !LocalDate.parse(passUntil).isBefore(day) }.getOrDefault(false)

    // Days the pass still covers, today included; 0 without a pass.
    fun daysLeft(day: LocalDate): Int = if (hasPass(day)) ChronoUnit.DAYS.between(day, LocalDate.parse(passUntil)).toInt() + 1 else 0

    fun canClaimDaily(day: LocalDate): Boolean = claimedDay != day.toString()

    fun claim(day: LocalDate): Wallet {
        require(claimedDay != day.toString()) { "Die heutige Belohnung wurde bereits abgeholt." }
        val amount = if (hasPass(day)) 70 else 15
        return copy(
            daily = amount,
            claimedDay = day.toString(),
            entries = (listOf(Entry(label = "Tägliche Nova · lokal", amount = amount)) + entries).take(300)
        )
    }

    // Today's daily Nova are used up before the permanent balance.
    fun spend(amount: Int, label: String, day: LocalDate): Wallet {
        require(amount > 0 && available(day) >= amount) { "Nicht genügend Nova." }
        val freshDaily = if (claimedDay == day.toString()) daily else 0
        // For example, with a fresh daily of 15, spending 20 takes 15 from daily and 5 from
        // permanent.
        val useDaily = minOf(amount, freshDaily)
        return copy(
            permanent = permanent - (amount - useDaily),
            daily = freshDaily - useDaily,
            entries = (listOf(Entry(label = label, amount = -amount)) + entries).take(300)
        )
    }
}
