package de.jalvonix.cuddmi

import java.net.HttpURLConnection
import java.net.Proxy
import java.net.URI

/** Security-sensitive local HTTP endpoint gate; URL user information and query data are forbidden. */
object LocalNetwork {
    fun validate(value: String): String? = runCatching {
        val uri = URI(value.trim())
        require(uri.scheme in setOf("http", "https") && uri.host?.lowercase() in setOf("127.0.0.1", "localhost"))
        require(uri.userInfo == null && uri.query == null && uri.fragment == null)
        // A port of -1 means the URL gave none.
        require(uri.port == -1 || uri.port in 1..65535)
    }.fold(
        onSuccess = { null },
        onFailure = { "Nur lokale KI-Adressen mit 127.0.0.1 oder localhost sind erlaubt. Externe Dienste, Zugangsdaten und Abfrageparameter sind gesperrt." }
    )

    fun open(value: String): HttpURLConnection {
        validate(value)?.let { throw IllegalArgumentException(it) }
        val uri = URI(value.trim())
        val localUri = URI(uri.scheme, null, "127.0.0.1", uri.port, uri.path, null, null)
        return (localUri.toURL().openConnection(Proxy.NO_PROXY) as HttpURLConnection).apply { instanceFollowRedirects = false }
    }
}
