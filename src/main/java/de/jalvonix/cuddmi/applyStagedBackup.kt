/*
 * Queues the staged data for saving and waits with get(). The id set is ignored.
 */
package de.jalvonix.cuddmi

suspend fun AppModel.applyStagedBackup(staged: Pair<AppData, Set<String>>) { storage.enqueue(staged.first).get() }
