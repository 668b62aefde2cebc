/*
 * Two Compose screens drive the PC connection and the takeover of older stories through AppModel.
 * ConnectionScreen holds its own UI state (a config snapshot, the credentials, a login flag, a
 * busy flag and diagnostic results). It reads model.pcTransport.config() again after every change
 * so the view follows the transport. Longer work runs in a coroutine tied to the composition, and
 * busy disables the controls until it finishes. MigrationScreen reads model.data and
 * model.maintenance directly and passes either a server import or a picked file to
 * model.importLegacy.
 */
package de.jalvonix.cuddmi

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch

@Composable
fun ConnectionScreen(model: AppModel, back: () -> Unit) {
    // config is a plain snapshot rather than an observed value, so every action that changes the
    // transport must assign it again or the screen shows stale pairing and enabled flags.
    var config by remember { mutableStateOf(model.pcTransport.config()) }
    var handle by remember { mutableStateOf("") }
    var password by remember { mutableStateOf("") }
    // The login form starts open only when no pairing is stored; remember evaluates this once,
    // when the screen enters composition.
    var login by remember { mutableStateOf(!config.paired) }
    var busy by remember { mutableStateOf(false) }
    // Results are cleared when the switch flips because they describe the previous connection
    // mode.
    var checks by remember { mutableStateOf<List<ServiceCheck>>(emptyList()) }
    val scope = rememberCoroutineScope()
    Page("PC-Verbindung", back) {
        Badge("LOKALE VERARBEITUNG"); Text("Deine KI auch unterwegs")
        Hint("Texte und Bilder entstehen auf deinem eingeschalteten PC. Die App verbindet sich automatisch über deinen eigenen Server. Eine interne IP oder Gerätefreigabe brauchst du nicht.")
        // Toggling writes through to the transport before reloading config, and it is disabled
        // while busy so it cannot overlap a login or a check.
        Row { Text("Automatisch über eigenen Server", Modifier.weight(1f)); Switch(config.enabled, { model.pcTransport.enable(it); config = model.pcTransport.config(); checks = emptyList() }, enabled = !busy) }
        Text(if (config.enabled) "Verbindung: Smartphone → eigener Server → PC" else "Verbindung: USB/ADB")
        if (config.paired) { Badge(if (config.account) "KONTOANMELDUNG ÜBERNOMMEN" else "ZUGANG GESPEICHERT"); Hint("Dein gespeicherter Zugang wird automatisch verwendet. Dein PC stellt die ausgehende Verbindung zum Server her; WLAN und Mobilfunk funktionieren ohne Router-Portfreigabe.") }
        if (login) {
            Text("Am eigenen Erzählraum-Konto anmelden")
            Hint("Verwende dein bestehendes Konto der Erzählraum-Beta. Diese Anmeldung ist nur nötig, wenn keine gültige Sitzung gespeichert ist. Es ist kein Konto beim Cuddmi-Anbieter.")
            // Input is truncated as typed, to 100 characters for the account name and 1000 for the
            // password.
            Field(handle, { handle = it.take(100) }, "Kontoname")
            OutlinedTextField(password, { password = it.take(1000) }, label = { Text("Passwort") }, visualTransformation = PasswordVisualTransformation(), singleLine = true, modifier = Modifier.fillMaxWidth())
            PrimaryButton(if (busy) "Anmeldung wird geprüft …" else "Mit bestehendem Konto anmelden", {
                // Any exception from login skips the remaining steps, so the profile is saved only
                // after a successful login. The save points chat at the loopback endpoint with a
                // fixed model. Diagnostics run afterwards so they test the new profile. Only
                // IllegalStateException and IllegalArgumentException messages reach the user; any
                // other error shows a generic text. The finally block clears the password and
                // resets busy on both paths.
                busy = true; scope.launch {
                    // Use the local endpoint provided by the PC connection
                    try { model.pcTransport.login(handle, password); model.saveProvider(model.data.profile.copy(endpoint = AiClient.LOCAL_ENDPOINT, model = AiClient.LOCAL_MODEL, demo = false, language = "Deutsch"), ""); password = ""; login = false; config = model.pcTransport.config(); checks = LocalDiagnostics.check(model.data.profile, model.pcTransport); model.setNotice("Automatische PC-Verbindung aktiv") } catch (error: Exception) { model.setError(if (error is IllegalStateException || error is IllegalArgumentException) error.message else "Die Anmeldung am eigenen Server ist gerade nicht erreichbar.") } finally { password = ""; busy = false }
                }
            }, enabled = !busy && handle.isNotBlank() && password.isNotEmpty())
            // Leaving the form is offered only with a stored session; when unpaired, neither this
            // button nor the re-login button appears, so the form stays open.
            if (config.paired) TextButton({ login = false; password = "" }) { Text("Aktuelle Sitzung behalten") }
        }
        // The finally block resets busy even when the check throws, so the controls do not stay
        // disabled.
        OutlinedButton({ busy = true; scope.launch { try { checks = LocalDiagnostics.check(model.data.profile, model.pcTransport) } finally { busy = false } } }, enabled = !busy) { Text("Verbindung prüfen") }
        // Each result is shown as ✓ when ok and ! otherwise, followed by its detail text.
        checks.forEach { check -> Text("${if (check.ok) "✓" else "!"} ${check.name}"); Hint(check.detail) }
        // This button is shown only while the form is hidden and a pairing exists; it reopens the
        // form without touching the stored session.
        if (config.paired && !login) TextButton({ login = true }, enabled = !busy) { Text("Mit anderem Konto anmelden") }
        Hint("Der PC muss wach und mit dem Internet verbunden sein. Der Start richtet keinen Windows-Autostart ein. APK-Updates kommen direkt von deinem Server; ein App Store wird nicht benötigt.")
        Hint("Dein eigener Server prüft die Kontoanmeldung und vermittelt die Inhalte verschlüsselt per HTTPS und SSH. Er kann sie technisch sehen; der PC-Zugang speichert dort keine Gespräche. Es gibt kein Cloud-Modell und keine Verbindung zum Cuddmi-Anbieter. Bei ausgeschalteter Option wird USB/ADB verwendet.")
    }
}

@Composable
fun MigrationScreen(model: AppModel, back: () -> Unit) {
    // A cancelled pick delivers null, which let skips; a chosen document is passed to
    // model.importLegacy.
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { it?.let(model::importLegacy) }
    Page("Erzählraum übernehmen", back) {
        Badge(if (model.data.legacyServerImported) "SERVERIMPORT ABGESCHLOSSEN" else "BESTAND BEWAHREN"); Text("Deine bisherigen Geschichten")
        Hint("Die verschlüsselte Beta-Datei bleibt erhalten. Der lokale Cache wird beim Update übernommen. Ältere Nachrichten und weitere Geschichten kannst du vom eigenen Erzählraum-Server ergänzen; dafür wird ausschließlich die bisherige Beta-Anmeldung verwendet.")
        if (model.data.legacyNotes.isNotBlank()) Text(model.data.legacyNotes)
        // Both import paths disappear once the server import is flagged complete, and both are
        // disabled while model.maintenance is set.
        if (!model.data.legacyServerImported) {
            PrimaryButton(if (model.maintenance) "Geschichten werden übernommen …" else "Vollständigen Serverbestand übernehmen", { model.importLegacy() }, enabled = !model.maintenance)
            // The picker accepts JSON, plain text and untyped binary files.
            OutlinedButton({ picker.launch(arrayOf("application/json", "text/plain", "application/octet-stream")) }, enabled = !model.maintenance) { Text("Alternativ Export-Datei wählen") }
        }
        Spacer(Modifier.height(8.dp))
        Hint("Offene Beta-Nachrichten werden als bearbeitbare Entwürfe gesichert und nicht automatisch gesendet. Alte Credits und Kontobelege bleiben im verschlüsselten Export. Nova sind das eigenständige lokale Testguthaben dieser App.")
        Hint("Nach der Übernahme funktionieren die Geschichten ohne Erzählraum-Server. Neue Gespräche werden nicht dorthin synchronisiert. Eine neue Telefonsicherung erstellst du unter Sicherung und Speicher.")
    }
}
