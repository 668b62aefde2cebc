/*
 * Reads a server-sent-event chat completion stream line by line, collecting the content deltas and
 * reporting the growing text after each one. It checks for cancellation before every line and
 * after the loop. It fails on error payloads, oversized input, truncated streams or an empty
 * result.
 */
package de.jalvonix.cuddmi

import java.io.BufferedReader
import org.json.JSONObject

internal object AiStream {
    suspend fun read(
        reader: BufferedReader,
        request: AiRequest,
        onChunk: suspend (String) -> Unit,
    ): String {
        val out = StringBuilder()
        var total = 0
        var finished = false
        var complete = true
        while (true) {
            request.check()
            val line = reader.readLine()
            if (line == null) {
                // Stream ended without a [DONE] marker: only complete if a finish_reason was seen
                complete = finished
                break
            }
            total += line.length
            // The limit counts the characters of all lines read, newlines excluded, so lines that
            // add up to more than two million characters fail even if most of them are skipped.
            require(total <= 2_000_000) { "Die KI-Antwort ist zu groß." }
            if (!line.startsWith("data:")) continue
            val data = line.removePrefix("data:").trim()
            // The [DONE] marker leaves complete true, so the stream counts as whole even without a
            // finish_reason.
            if (data == "[DONE]") break
            if (data.isEmpty()) continue
            val json = JSONObject(data)
            if (json.has("error")) throw IllegalArgumentException("Die lokale KI hat die Ausgabe unterbrochen.")
            val choices = json.optJSONArray("choices") ?: continue
            val choice = choices.optJSONObject(0) ?: continue
            val delta = choice.optJSONObject("delta")
            val piece = delta?.optString("content").orEmpty()
            if (piece.isNotEmpty()) {
                out.append(piece)
                // The callback receives the whole text so far, not just the new piece.
                onChunk(out.toString())
            }
            if (!choice.isNull("finish_reason") && choice.optString("finish_reason").isNotBlank()) finished = true
        }
        request.check()
        require(complete) { "Die Verbindung wurde unterbrochen. Du kannst die Antwort erneut anfordern." }
        return out.toString().trim().also {
            require(it.isNotBlank()) { "Die lokale KI hat eine leere Antwort geliefert." }
        }
    }
}
