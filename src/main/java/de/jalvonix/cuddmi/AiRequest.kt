/*
 * Lets one thread cancel an HTTP request that another thread is running: cancel sets a stop flag
 * and disconnects any attached connection, while the worker calls check between steps.
 */
package de.jalvonix.cuddmi

import java.net.HttpURLConnection
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference

class AiRequest {
    private val stopped = AtomicBoolean(false)
    private val connection = AtomicReference<HttpURLConnection?>(null)

    fun check() {
        if (stopped.get()) throw CancellationException("Anfrage abgebrochen")
    }

    fun attach(value: HttpURLConnection) {
        connection.set(value)
        // Checking again after storing means a cancel that ran just before the set still
        // disconnects this connection and aborts.
        if (stopped.get()) {
            value.disconnect()
            check()
        }
    }

    fun detach() {
        connection.set(null)
    }

    fun cancel() {
        stopped.set(true)
        connection.getAndSet(null)?.disconnect()
    }
}
