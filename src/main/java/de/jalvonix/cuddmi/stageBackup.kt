/*
 * Delegates staging of read backup contents to a BackupManager on the application context.
 */
package de.jalvonix.cuddmi

import android.app.Application

suspend fun AppModel.stageBackup(contents: BackupContents) = BackupManager(getApplication<Application>(), storage).stage(contents)
