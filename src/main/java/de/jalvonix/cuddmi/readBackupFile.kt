/*
 * Opens the URI and has BackupManager read it with the password, closing the stream afterwards.
 */
package de.jalvonix.cuddmi

import android.app.Application
import android.net.Uri

suspend fun AppModel.readBackupFile(uri: Uri, password: CharArray): BackupContents =
    getApplication<Application>().contentResolver.openInputStream(uri)!!.use { BackupManager(getApplication<Application>(), storage).read(it, password) }
