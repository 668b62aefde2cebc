/*
 * Sends one image-generation request to a local images endpoint and returns the PNG bytes. The
 * request goes through the transport's image channel when one is present, and through LocalNetwork
 * otherwise. A response is accepted only after a length-capped read, Base64 decoding and a
 * header-only bitmap probe of size and type.
 */
package de.jalvonix.cuddmi

import android.graphics.BitmapFactory
import android.util.Base64

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import org.json.JSONObject

/** Requests a seeded PNG from the local image service and returns its bytes only after checking size and type. */
class LocalImageClient(
    private val endpoint: String = "http://127.0.0.1:11436/v1/images/generations",
    private val transport: PcTransport? = null
) {
    suspend fun generate(prompt: String, seed: Int = 42): ByteArray = withContext(Dispatchers.IO) {
        // Rejects any endpoint that is not both valid and local before a connection is opened.
        require(AiClient.validateEndpoint(endpoint) == null && AiClient.isLocalEndpoint(endpoint)) { "Bilder dürfen nur lokal erzeugt werden." }
        val connection = (transport?.openImage(endpoint) ?: LocalNetwork.open(endpoint)).apply {
            requestMethod = "POST"; instanceFollowRedirects = false; doOutput = true
            connectTimeout = 10_000; readTimeout = 240_000
            setRequestProperty("Content-Type", "application/json")
        }
        try {
            // Clearing the sign bit keeps the seed non-negative; for example, -1 becomes
            // 2147483647.
            val sdExtra = "<sd_cpp_extra_args>${JSONObject().put("seed", seed and 0x7fffffff)}</sd_cpp_extra_args>"
            // Angle brackets are removed so the prompt cannot open or close the extra-args tag.
            // The prompt is also cut to 2,500 characters before the tag is appended.
            val body = JSONObject().put("prompt", prompt.replace("<", "").replace(">", "").take(2_500) + " " + sdExtra).put("n", 1).put("size", "512x512").put("output_format", "png")
            connection.outputStream.use { it.write(body.toString().toByteArray(Charsets.UTF_8)) }
            require(connection.responseCode in 200..299) { PcTransport.statusMessage(connection.responseCode) }
            val text = connection.inputStream.bufferedReader().use { reader ->
                val builder = StringBuilder(); val buffer = CharArray(8_192)
                while (true) {
                    val read = reader.read(buffer); if (read < 0) break
                    // The limit is checked after each chunk, so reading stops once the text passes
                    // 12,000,000 characters.
                    builder.appendRange(buffer, 0, read); require(builder.length <= 12_000_000) { "Das Bild ist zu groß." }
                }
                builder.toString()
            }
            val png = Base64.decode(JSONObject(text).getJSONArray("data").getJSONObject(0).getString("b64_json"), Base64.DEFAULT)
            val info = BitmapFactory.Options().apply { inJustDecodeBounds = true }
            // With inJustDecodeBounds set, only the header is parsed; this fills outWidth,
            // outHeight and outMimeType without allocating pixels.
            BitmapFactory.decodeByteArray(png, 0, png.size, info)
            require(info.outWidth in 64..2048 && info.outHeight in 64..2048 && info.outMimeType == "image/png") { "Die Bild-KI hat kein gültiges PNG geliefert." }
            png
        } finally { connection.disconnect() }
    }
}
