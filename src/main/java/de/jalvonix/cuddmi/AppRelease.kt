/*
 * Holds update metadata that decode reads and encode writes under the same keys. validate returns
 * nothing and throws on the first rule that fails, through require or Instant.parse.
 */
package de.jalvonix.cuddmi

import java.time.Instant

import org.json.JSONObject

// Beschreibung eines App-Updates. validate prüft Paket, Kanal, Version, Größe,
// Prüfsumme und Zeitstempel, bevor das Update verwendet wird.
data class AppRelease(
    val schemaVersion: Int,
    val packageId: String,
    val channel: String,
    val versionCode: Long,
    val versionName: String,
    val minSdk: Int,
    val sizeBytes: Long,
    val sha256: String,
    val releasedAt: String,
    val notes: String
) {
    fun validate(packageName: String, expectedChannel: String) {
        require(schemaVersion == 1 && packageId == packageName && channel == expectedChannel) {
            "Unpassender Updatekanal."
        }
        require(versionCode in 1..2_100_000_000L && versionName.isNotBlank() && versionName.length <= 60) {
            "Ungültige Version."
        }
        require(minSdk in 26..100 && sizeBytes in 1..MAX_APK_BYTES && notes.length <= 3_000) {
            "Ungültige Updategröße."
        }
        // Only lowercase hex passes, so an uppercase digest fails even when the hash is correct.
        require(sha256.matches(Regex("[a-f0-9]{64}"))) { "Ungültige Prüfsumme." }
        // The result is discarded: the call exists only so that a releasedAt that is not an
        // ISO-8601 instant, such as one without a zone, throws.
        Instant.parse(releasedAt)
    }

    fun encode(): JSONObject = JSONObject()
        .put("schemaVersion", schemaVersion)
        .put("packageId", packageId)
        .put("channel", channel)
        .put("versionCode", versionCode)
        .put("versionName", versionName)
        .put("minSdk", minSdk)
        .put("sizeBytes", sizeBytes)
        .put("sha256", sha256)
        .put("releasedAt", releasedAt)
        .put("notes", notes)

    companion object {
        // 200 × 1024 × 1024 = 209,715,200 bytes, so a file of exactly 200 MiB passes and one byte
        // more fails.
        const val MAX_APK_BYTES = 200L * 1024L * 1024L

        fun decode(j: JSONObject) = AppRelease(
            schemaVersion = j.getInt("schemaVersion"),
            packageId = j.getString("packageId"),
            channel = j.getString("channel"),
            versionCode = j.getLong("versionCode"),
            versionName = j.getString("versionName"),
            minSdk = j.getInt("minSdk"),
            sizeBytes = j.getLong("sizeBytes"),
            sha256 = j.getString("sha256"),
            releasedAt = j.getString("releasedAt"),
            notes = j.optString("notes")
        )
    }
}
