/*
 * Prepares memories and chat history for a prompt within character and token budgets. normalized
 * is the shared comparison key: merge uses it for duplicates and fact conflicts, and relevant uses
 * it for term matching. estimateTokens prices text for messages.
 */
package de.jalvonix.cuddmi

import java.util.Locale

object MemoryContext {
    fun normalized(text: String): String =
        text.lowercase(Locale.GERMAN)
            .replace(Regex("[^\\p{L}\\p{N}]+"), " ")
            .trim()

    fun merge(existing: List<Memory>, incoming: List<Memory>): List<Memory> {
        val result = existing.toMutableList()
        incoming.forEach { new ->
            val duplicate = result.indexOfFirst {
                // Same subject plus same normalized text counts as a duplicate, so 'Mag Tee!'
                // matches 'mag tee'. The old entry keeps its place and gains the union of source
                // ids.
                it.subject == new.subject && normalized(it.text) == normalized(new.text)
            }
            if (duplicate >= 0) {
                val old = result[duplicate]
                result[duplicate] = old.copy(sourceIds = (old.sourceIds + new.sourceIds).distinct())
                return@forEach
            }
            // A blank incoming factKey never conflicts. Otherwise every same-subject entry with an
            // equal normalized key is flagged, and the new entry is appended flagged too.
            val conflict = result.indices.filter {
                new.factKey.isNotBlank() &&
                    normalized(result[it].factKey) == normalized(new.factKey) &&
                    result[it].subject == new.subject
            }
            conflict.forEach { result[it] = result[it].copy(needsReview = true) }
            result.add(new.copy(needsReview = new.needsReview || conflict.isNotEmpty()))
        }
        return result
    }

    fun relevant(chat: Chat, charBudget: Int = 4000): String {
        val terms = normalized(chat.messages.lastOrNull { it.role == "user" }?.text.orEmpty())
            .split(' ').filter { it.length > 3 }.toSet()
        return chat.memories.filterNot { it.needsReview }
            .withIndex()
            .sortedWith(
                compareByDescending<IndexedValue<Memory>> { relevance ->
                    terms.count { normalized(relevance.value.text).contains(it) } +
                        (if (relevance.value.automatic) 0 else 3)
                }.thenByDescending { it.index },
            )
            .fold(StringBuilder()) { text, indexed ->
                val line = "${indexed.value.subject}: ${indexed.value.text}\n"
                // Overflowing lines are skipped, not cut, so a shorter lower-ranked line may still
                // fit.
                if (text.length + line.length <= charBudget) text.append(line)
                text
            }.toString()
    }

    /** Rough token estimate. */
    fun estimateTokens(text: String): Int = (text.length + 2) / 3 + 8

    fun messages(chat: Chat, system: String, instruction: String?, budget: Int = 6000): List<Message> {
        var left = (budget - estimateTokens(system) - estimateTokens(instruction.orEmpty())).coerceAtLeast(0)
        val kept = mutableListOf<Message>()
        for (message in chat.messages.asReversed()) {
            val cost = estimateTokens(message.text)
            if (cost <= left) {
                kept.add(message)
                left -= cost
                continue
            }
            // Only the newest message may be cut down to fit the remaining budget.
            if (kept.isEmpty() && left > 20) {
                // For example, with left at 50 and a newest message costing 100, left becomes 42,
                // the last 126 characters are kept, and the loop ends.
                left -= 8
                kept.add(message.copy(text = message.text.takeLast(left * 3)))
            }
            break
        }
        return kept.asReversed()
    }
}
