/*
 * Returns the photo file count, their total byte length, and the count of photos unused by the
 * snapshot.
 */
package de.jalvonix.cuddmi

suspend fun AppModel.storageInfo(snapshot: AppData): Triple<Int, Long, Int> {
    val files = storage.photoFiles(); val unused = storage.unusedPhotos(snapshot)
    return Triple(files.size, files.sumOf { it.length() }, unused.size)
}
