/*
 * Deletes each photo by id in turn, so an empty set deletes nothing.
 */
package de.jalvonix.cuddmi

suspend fun AppModel.deleteCreatedPhotos(created: Set<String>) { created.forEach { storage.deletePhoto(it) } }
