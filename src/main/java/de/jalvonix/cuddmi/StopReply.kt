/*
 * Thin wrapper that leaves cancellation to the request's own cancel method.
 */
package de.jalvonix.cuddmi

// Bricht die laufende KI-Anfrage ab.
internal fun stopReply(request: AiRequest) {
    request.cancel()
}
