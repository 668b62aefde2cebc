/*
 * Called once per streamed chunk. The caller keeps one lastCheckpoint and passes it to every call,
 * so the throttle works across calls.
 */
package de.jalvonix.cuddmi

import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Zwischenstand einer Streaming-Antwort: wird im Hauptthread sofort angezeigt und
// höchstens alle 1,5 Sekunden als laufende Anfrage im Chat festgehalten.
internal suspend fun streamReply(
    partial: String,
    model: AppModel,
    lastCheckpoint: AtomicLong,
    chatId: String,
    pending: PendingRequest
) {
    withContext(Dispatchers.Main) {
        model.streamedText = partial
        val now = System.currentTimeMillis()
        // For example, with a checkpoint at 1000, a call at 2400 skips saving, and a call at 2500
        // saves and moves the checkpoint to 2500.
        if (now - lastCheckpoint.get() >= 1500L) {
            model.updateChat(chatId) { c -> c.copy(request = pending.copy(partial = partial, status = "streaming")) }
            lastCheckpoint.set(now)
        }
    }
}
