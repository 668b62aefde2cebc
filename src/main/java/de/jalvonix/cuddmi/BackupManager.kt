/*
 * Writes and reads password-protected backups as a ZIP archive streamed through BackupCrypto,
 * holding one data.json entry and one photos/<id> entry per referenced image. export first turns
 * external profile images into private photo ids, then writes the data and every referenced photo
 * under per-entry and total size caps. read decrypts the whole bundle into memory, accepts only
 * the expected entry names, and checks the decoded data, its references and image sizes. stage
 * takes read's result, gives every imported photo a fresh id, rewrites all references and saves
 * the photos, deleting those already saved if a save fails.
 */
package de.jalvonix.cuddmi

import android.content.Context
import android.graphics.BitmapFactory
import android.net.Uri
import java.io.ByteArrayInputStream
import java.io.InputStream
import java.io.OutputStream
import java.util.zip.ZipEntry
import java.util.zip.ZipInputStream
import java.util.zip.ZipOutputStream

class BackupManager(private val context: Context, private val storage: Storage = Storage(context)) {
  /**
   * Only hex digits and hyphens are allowed, so a photo entry name that passes cannot contain a
   * slash or other path part.
   */
  private val idPattern = Regex("[a-fA-F0-9-]{36}")

  fun export(output: OutputStream, password: CharArray, source: AppData) {
    val photos = mutableMapOf<String, ByteArray>()
    // refs maps each source URI to its "private:" value, so a URI used by several characters or
    // personas is read and stored only once.
    val refs = mutableMapOf<String, String>()
    // External images are copied into the backup and referenced as "private:<id>"
    fun photo(value: String) =
      if (value.isBlank() || value.startsWith("private:")) value else {
        refs.getOrPut(value) {
          val uri = Uri.parse(value)
          // Any other scheme, e.g. https, aborts the whole export.
          require(uri.scheme in setOf("content", "file", "android.resource")) { "Ein Profilbild ist nicht lokal verfügbar." }
          val bytes = context.contentResolver.openInputStream(uri)?.use { input -> BackupCrypto.readBounded(input, 12 * 1024 * 1024) }
            ?: error("Ein Profilbild konnte nicht gelesen werden.")
          "private:${newId().also { id -> photos[id] = bytes }}"
        }
      }
    val characters = source.characters.map { it.copy(image = photo(it.image)) }
    val personas = source.personas.map { it.copy(image = photo(it.image)) }
    val data = source.copy(characters = characters, personas = personas)
    ZipOutputStream(BackupCrypto.encrypt(output, password)).use { zip ->
      var total = 0L
      fun entry(name: String, bytes: ByteArray) {
        require(bytes.size <= 12 * 1024 * 1024) { "Ein einzelner Datensatz oder ein Bild ist größer als 12 MiB." }
        total += bytes.size
        require(total <= 64 * 1024 * 1024) { "Diese Sicherung ist größer als 64 MiB. Exportiere zunächst einzelne Chats oder bereinige nicht benötigte Bilder." }
        zip.putNextEntry(ZipEntry(name)); zip.write(bytes); zip.closeEntry()
      }
      entry("data.json", DataCodec.encode(data).toByteArray())
      // Sorted ids give a fixed entry order. Bytes come from photos read during this export first,
      // otherwise from storage.
      data.referencedPhotos().sorted().forEach { id -> require(idPattern.matches(id)); entry("photos/$id", photos[id] ?: storage.photo(id)) }
    }
  }

  fun read(input: InputStream, password: CharArray): BackupContents {
    val bundle = BackupCrypto.decrypt(input, password)
    try {
    var data: AppData? = null
    val photos = mutableMapOf<String, ByteArray>()
    var total = 0L
    val names = mutableSetOf<String>()
    ZipInputStream(ByteArrayInputStream(bundle)).use { zip ->
      while (true) {
        val entry = zip.nextEntry ?: break
        val name = entry.name
        // add returns false for a repeated name, so a duplicate entry fails here, and a second
        // data.json can never replace the first.
        require(names.add(name) && names.size <= 10_002) { "Doppelte oder zu viele Archiveinträge." }
        // The next entry may use whatever remains of the 64 MiB budget, up to 12 MiB: after 60 MiB
        // have been read, the limit is 4 MiB.
        val limit = minOf(12 * 1024 * 1024, (64 * 1024 * 1024 - total).toInt())
        val bytes = BackupCrypto.readBounded(zip, limit)
        total += bytes.size
        when {
          name == "data.json" -> data = DataCodec.decode(String(bytes))
          name.startsWith("photos/") && idPattern.matches(name.removePrefix("photos/")) -> photos[name.removePrefix("photos/")] = bytes
          else -> error("Unbekannter Eintrag in der Sicherung.")
        }
        zip.closeEntry()
      }
    }
    val contents = requireNotNull(data) { "Der Datenbestand fehlt in der Sicherung." }
    // Only demo profiles skip endpoint validation. Any non-null result from validateEndpoint
    // rejects the backup.
    require(contents.profile.language == "Deutsch" && (contents.profile.demo || AiClient.validateEndpoint(contents.profile.endpoint) == null)) { "Die KI-Konfiguration der Sicherung ist nicht zulässig." }
    require(contents.characters.map { it.id }.distinct().size == contents.characters.size && contents.chats.map { it.id }.distinct().size == contents.chats.size && contents.personas.map { it.id }.distinct().size == contents.personas.size) { "Doppelte Datensatzkennungen." }
    contents.chats.forEach { chat -> require(contents.characters.any { it.id == chat.characterId }) { "Ungültige Chatverweise." }; require(chat.messages.map { it.id }.distinct().size == chat.messages.size) { "Ungültige Chatverweise." } }
    require(contents.wallet.permanent >= 0 && contents.wallet.daily >= 0) { "Ungültiges Guthaben." }
    // A null request passes, because the safe call yields null and null != false.
    contents.chats.forEach { chat -> require(chat.request?.let { it.action in setOf("send", "retry", "gift", "continue", "regenerate") } != false) { "Unbekannte ausstehende Anfrage." } }
    photos.values.forEach {
      val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
      // Only the header is read, so no pixels are allocated. Bytes that do not decode as an image
      // leave the bounds outside 1..8192 and fail the check below.
      BitmapFactory.decodeByteArray(it, 0, it.size, bounds)
      // 8192 × 4096 = 33,554,432 pixels fails even though each side is within range.
      require(bounds.outWidth in 1..8192 && bounds.outHeight in 1..8192 && bounds.outWidth.toLong() * bounds.outHeight <= 32_000_000) { "Die Sicherung enthält ein ungültiges oder zu großes Bild." }
    }
    // Both sets must be equal, so the archive can have no missing and no unreferenced photos.
    require(contents.referencedPhotos() == photos.keys) { "Bilder und Verweise der Sicherung sind unvollständig." }
    require(contents.characters.none { it.image.isNotBlank() && !it.image.startsWith("private:") } && contents.personas.none { it.image.isNotBlank() && !it.image.startsWith("private:") }) { "Die Sicherung enthält externe Bildverweise." }
    return BackupContents(contents, photos)
    } finally { bundle.fill(0) } // wipe the decrypted archive
  }

  fun stage(contents: BackupContents): Pair<AppData, Set<String>> {
    // Ids missing from the map, e.g. image ids that are not among the backup's photos, pass
    // through id() unchanged.
    val map = contents.photos.keys.associateWith { newId() }
    fun id(value: String) = map[value] ?: value
    fun image(value: String) = if (value.startsWith("private:")) "private:${id(value.removePrefix("private:"))}" else value
    val data = contents.data.copy(
      characters = contents.data.characters.map { it.copy(image = image(it.image)) },
      personas = contents.data.personas.map { it.copy(image = image(it.image)) },
      chats = contents.data.chats.map { chat -> chat.copy(messages = chat.messages.map { it.copy(imageId = id(it.imageId)) }, request = chat.request?.copy(action = "interrupted")) },
      moments = contents.data.moments.map { it.copy(imageId = id(it.imageId)) }
    )
    val written = mutableSetOf<String>()
    try {
      // written lets the catch delete exactly the photos this call saved before rethrowing.
      contents.photos.forEach { (old, bytes) -> val new = map.getValue(old); storage.savePhoto(new, bytes); written += new }
      return data to written
    } catch (error: Exception) { written.forEach { storage.deletePhoto(it) }; throw error }
  }
}
