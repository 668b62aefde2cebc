/*
 * Collects a backup password twice and hands it, together with a document the user picks in the
 * system file dialog, to the model for export or for reading a backup. Both launcher callbacks
 * read the password when the picker returns, not when it was launched. While model.maintenance is
 * set, every action is disabled. A non-null model.backupPreview opens a dialog whose buttons call
 * restoreBackup or dismissBackup. Photo cleanup runs only after a second confirmation, tracked by
 * the local clean flag.
 */
package de.jalvonix.cuddmi

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import java.time.LocalDate

@Composable
fun BackupScreen(model: AppModel, back: () -> Unit) {
    // Password fields exist only in composition state; clean decides whether the cleanup
    // confirmation is shown.
    var password by remember { mutableStateOf("") }
    var repeat by remember { mutableStateOf("") }
    var clean by remember { mutableStateOf(false) }
    // A null uri means the picker was cancelled, so the typed passwords stay; otherwise a char
    // array copy is passed on and both fields are cleared.
    val create = rememberLauncherForActivityResult(ActivityResultContracts.CreateDocument("application/octet-stream")) { uri ->
        if (uri != null) { model.exportBackup(uri, password.toCharArray()); password = ""; repeat = "" }
    }
    val open = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        if (uri != null) { model.readBackup(uri, password.toCharArray()); password = ""; repeat = "" }
    }
    // Keyed on Unit, this runs once per entry into composition, so the storage text and unused
    // count below are fresh each time the screen opens.
    LaunchedEffect(Unit) { model.refreshStorageInfo() }
    Page("Sicherung und Speicher", back) {
        Text("Vollständige verschlüsselte Sicherung", style = MaterialTheme.typography.titleLarge)
        Text("Sichere Chats, eigene Charaktere, Personas, Erinnerungen, Guthaben, Events und Bilder. Die Datei lässt sich mit deinem Passwort auch auf einer frischen Installation öffnen.")
        Hint("Bewahre das Passwort getrennt auf. Es ist nicht wiederherstellbar. Bis zu 64 MiB Daten, höchstens 12 MiB je Bild oder Datenbestand; keine API-Schlüssel.")
        // take(256) truncates longer input, such as pasted text, to 256 characters.
        OutlinedTextField(password, { password = it.take(256) }, Modifier.fillMaxWidth(), label = { Text("Passwort") }, visualTransformation = PasswordVisualTransformation(), keyboardOptions = KeyboardOptions(autoCorrectEnabled = false, keyboardType = KeyboardType.Password), singleLine = true)
        OutlinedTextField(repeat, { repeat = it.take(256) }, Modifier.fillMaxWidth(), label = { Text("Passwort wiederholen") }, visualTransformation = PasswordVisualTransformation(), keyboardOptions = KeyboardOptions(autoCorrectEnabled = false, keyboardType = KeyboardType.Password), singleLine = true)
        // Export requires at least 10 characters and an exact repeat; the suggested name embeds
        // LocalDate.toString, which gives the yyyy-MM-dd form.
        PrimaryButton("Sicherung erstellen", { create.launch("Cuddmi-${LocalDate.now()}.cuddmi") }, enabled = !model.maintenance && password.length >= 10 && password == repeat)
        OutlinedButton({ open.launch(arrayOf("*/*")) }, Modifier.fillMaxWidth(), enabled = !model.maintenance && password.length >= 10) { Text("Datei prüfen und wiederherstellen") }
        if (model.maintenance) { LinearProgressIndicator(Modifier.fillMaxWidth()); Text("Daten werden geprüft oder gespeichert …") }

        HorizontalDivider()
        Text("Bildspeicher", style = MaterialTheme.typography.titleLarge)
        Text(model.storageInfo)
        Hint("Die Bereinigung entfernt ausschließlich Bilder, die in keinem Chat, Moment, Charakter oder Persona mehr verwendet werden. Gemeinsam verwendete Bilder bleiben erhalten.")
        // Disabled when the model reports zero unused photos.
        OutlinedButton({ clean = true }, enabled = !model.maintenance && model.unusedPhotoCount > 0) { Text("${model.unusedPhotoCount} unbenutzte Bilder entfernen") }
    }
    // Dismissing by tapping outside also calls dismissBackup, so the preview is dropped either
    // way.
    model.backupPreview?.let { contents ->
        AlertDialog(
            onDismissRequest = model::dismissBackup,
            confirmButton = { TextButton(model::restoreBackup) { Text("Ersetzen") } },
            dismissButton = { TextButton(model::dismissBackup) { Text("Abbrechen") } },
            title = { Text("Sicherung wiederherstellen?") },
            text = { Text("${contents.summary}\n\nWiederherstellen ersetzt den aktuellen lokalen Datenbestand. Erstelle vorher eine Sicherung, wenn du beide Stände behalten möchtest.") }
        )
    }
    // Both cancel and confirm reset clean so the dialog closes; cleanUnusedPhotos runs only on
    // confirm.
    if (clean) Confirm("Bildspeicher bereinigen?", "Nicht mehr verwendete Bilder werden endgültig entfernt.", { clean = false }) { clean = false; model.cleanUnusedPhotos() }
}
