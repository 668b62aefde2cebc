/*
 * Renders the app-update settings page as a Compose screen driven by the state flow exposed by
 * AppUpdates. That state decides what appears: busy disables every action and shows a progress
 * bar, a known release shows its version, size and notes, and ready offers installation.
 * Installing runs in order: first check that this app may act as an install source, otherwise get
 * a URI from updates and hand it to the system installer. Returning from settings or a failed
 * launch reports back through the local message text.
 */
package de.jalvonix.cuddmi

import android.content.Intent
import android.net.Uri
import android.provider.Settings
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import kotlinx.coroutines.launch

@Composable
fun UpdateScreen(back: () -> Unit) {
    val context = LocalContext.current
    // remember keeps one AppUpdates instance across recompositions, so the state collection below
    // is not restarted each frame.
    val updates = remember { AppUpdates.get(context) }
    val state by updates.state.collectAsState()
    val scope = rememberCoroutineScope()
    // Only the permission callback and the install failure path set this, and plain remember keeps
    // it across recompositions but not configuration changes.
    var message by remember { mutableStateOf<String?>(null) }
    // The result is ignored, so the screen never learns whether the user finished or cancelled the
    // install.
    val installer = rememberLauncherForActivityResult(ActivityResultContracts.StartActivityForResult()) {}
    // This runs on every return from the settings screen, granted or not, so it only invites a
    // retry rather than installing directly.
    val permission = rememberLauncherForActivityResult(ActivityResultContracts.StartActivityForResult()) {
        message = "Du kannst die Installation jetzt erneut starten, wenn du die Freigabe erteilt hast."
    }
    Page("App-Updates", back) {
        Text("Installiert: 0.11.0-beta.1", style = MaterialTheme.typography.titleLarge)
        // With updates disabled only the hint is shown, and none of the switch, check or install
        // controls exist.
        if (!updates.enabled) {
            Hint("Dieser lokale Build hat noch keinen öffentlichen Updatekanal. Eine passende neue APK kann über die bestehende App installiert werden.")
        } else {
            Text("Updates werden ausschließlich von deinem eigenen Updatehost geladen. Paket, Version, Dateigröße, Prüfsumme und Herausgebersignatur werden vor der Installation geprüft. Deine Chats werden dabei nicht übertragen.")
            Row(verticalAlignment = Alignment.Top) {
                Text("Automatisch im WLAN laden", Modifier.weight(1f))
                // The switch is locked while busy, like every button below.
                Switch(state.automatic, updates::setAutomatic, enabled = !state.busy)
            }
            Hint("Android kann etwa alle sechs Stunden nachsehen. Die Installation bestätigst du selbst.")
            Text(state.status)
            if (state.busy) LinearProgressIndicator(Modifier.fillMaxWidth())
            // Size uses integer division by 1_048_576, so 15,728,639 bytes shows as 14 MiB and
            // anything under one MiB shows 0.
            state.release?.let { release ->
                Text("${release.versionName} · ${release.sizeBytes / 1_048_576} MiB\n${release.notes}")
            }
            PrimaryButton(
                "Nach Updates suchen",
                onClick = { scope.launch { runCatching { updates.check(force = true) } } },
                enabled = !state.busy
            )
            // Redownloading is offered only when a release is known but not yet marked ready.
            if (state.release != null && !state.ready) {
                OutlinedButton(onClick = { scope.launch { runCatching { updates.check(force = true, manualDownload = true) } } }, enabled = !state.busy) {
                    Text("Erneut herunterladen")
                }
            }
            if (state.ready) {
                PrimaryButton("Geprüftes Update installieren", onClick = {
                    // Installing APKs requires the user to allow this app as an install source first
                    if (!context.packageManager.canRequestPackageInstalls()) {
                        permission.launch(
                            Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:${context.packageName}"))
                        )
                    } else {
                        // The coroutine belongs to this composition's scope, so leaving the screen
                        // cancels a pending URI lookup.
                        scope.launch {
                            try {
                                val uri = updates.installationUri()
                                // FLAG_GRANT_READ_URI_PERMISSION lets the receiving installer read
                                // the content behind the URI.
                                installer.launch(
                                    Intent(Intent.ACTION_VIEW)
                                        .setDataAndType(uri, "application/vnd.android.package-archive")
                                        .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                                )
                            } catch (_: Exception) {
                                // Any exception from the URI lookup or from launching the intent
                                // lands here.
                                message = "Die Installation konnte nicht geöffnet werden. Prüfe das Update erneut."
                            }
                        }
                    }
                })
            }
        }
        message?.let { Text(it) }
    }
}
