/*
 * Stores raw photo bytes in storage under the target message's id.
 */
package de.jalvonix.cuddmi

suspend fun AppModel.savePhotoBytes(target: Message, bytes: ByteArray) { storage.savePhoto(target.id, bytes) }
