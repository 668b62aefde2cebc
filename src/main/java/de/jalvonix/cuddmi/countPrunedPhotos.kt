/*
 * Returns storage.prunePhotos's Int result for the given app-data snapshot.
 */
package de.jalvonix.cuddmi

suspend fun AppModel.countPrunedPhotos(snapshot: AppData): Int = storage.prunePhotos(snapshot)
