/*
 * Renders the provider settings inside a column: a preset button, demo switch, address and model
 * fields, a length slider, saving, a connection check and key removal. All editable values live in
 * MutableState holders owned by the caller, which this code reads and writes directly. Saving and
 * checking both build a copy of the given profile from these states; checking runs on the given
 * coroutine scope and publishes its results into the diagnostics state.
 */
package de.jalvonix.cuddmi

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Slider
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Invoked with the ColumnScope of the page it fills.
 */
internal class ProviderScreenContent(
    private val demo: MutableState<Boolean>,
    private val endpoint: MutableState<String>,
    private val aiModel: MutableState<String>,
    private val length: MutableFloatState,
    private val model: AppModel,
    private val connection: () -> Unit,
    private val profile: Profile,
    private val scope: CoroutineScope,
    private val checking: MutableState<Boolean>,
    private val diagnostics: MutableState<List<ServiceCheck>>
) {
    @Composable
    operator fun invoke(
        columnScope: ColumnScope
    ) {
        Badge("NUR AUF DEINEM PC")
        // Overwrites all four editable states at once and turns demo mode off, so the fields below
        // appear; 400 falls exactly on a slider stop.
        PrimaryButton("Lokale KI auf meinem PC", {
            demo.value = false
            endpoint.value = AiClient.LOCAL_ENDPOINT
            aiModel.value = AiClient.LOCAL_MODEL
            length.floatValue = 400f
        })
        Row(verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                Text("Offline-Demo", fontSize = 18.sp)
                Hint("Deutsche Beispielantworten ohne KI-Dienst")
            }
            Switch(
                checked = demo.value,
                onCheckedChange = { demo.value = it }
            )
        }
        // Demo mode only hides these settings; their values stay in state and are still saved.
        if (!demo.value) {
            // The USB/ADB address is only needed while the PC connection is off
            if (!model.pcTransport.config().enabled) {
                // The address is trimmed on every edit, while the model name is trimmed only when
                // saving or checking.
                Field(
                    value = endpoint.value,
                    onChange = { endpoint.value = it.trim() },
                    label = "Lokale Adresse für USB/ADB",
                    placeholder = AiClient.LOCAL_ENDPOINT
                )
            }
            Field(
                value = aiModel.value,
                onChange = { aiModel.value = it },
                label = "Lokales Modell",
                placeholder = AiClient.LOCAL_MODEL
            )
            // Reads the transport config again, so the hint matches whether the address field
            // above is shown.
            Hint(
                if (model.pcTransport.config().enabled)
                    "Automatische Verbindung über deinen eigenen Server. Keine interne IP nötig. Die KI berechnet weiterhin alles auf deinem PC."
                else
                    "Der USB-Modus ist aktiv. Für WLAN oder Mobilfunk öffne PC-Verbindung für unterwegs."
            )
            OutlinedButton(connection) {
                Text("PC-Verbindung einrichten")
            }
        }
        Text("Antwortsprache", fontWeight = FontWeight.Bold)
        Text("Deutsch")
        Text("Antwortlänge · ${length.floatValue.toInt()} Token")
        // With 18 intermediate steps, 100 to 2000 has 20 stops spaced (2000 − 100) / 19 = 100
        // apart.
        Slider(
            value = length.floatValue,
            onValueChange = { length.floatValue = it },
            valueRange = 100f..2000f,
            steps = 18
        )
        PrimaryButton("Einstellungen speichern", {
            // Only these five fields replace the passed profile's values; the language is fixed to
            // the one shown above.
            model.saveProvider(
                profile.copy(
                    endpoint = endpoint.value.trim(),
                    model = aiModel.value.trim(),
                    demo = demo.value,
                    replyLength = length.floatValue.toInt(),
                    language = "Deutsch"
                ),
                ""
            )
        })
        OutlinedButton(
            onClick = {
                checking.value = true
                scope.launch {
                    // Checks the current unsaved endpoint and model but keeps the profile's stored
                    // demo and reply length values.
                    val active = profile.copy(
                        endpoint = endpoint.value.trim(),
                        model = aiModel.value.trim()
                    )
                    // The new list replaces earlier results rather than adding to them.
                    diagnostics.value = LocalDiagnostics.check(active, model.pcTransport)
                    checking.value = false
                }
            },
            enabled = !checking.value
        ) {
            if (checking.value) {
                CircularProgressIndicator(Modifier.size(18.dp), strokeWidth = 2.dp)
            } else {
                Text("Verbindungen prüfen")
            }
        }
        diagnostics.value.forEach { status ->
            Text("${if (status.ok) "✓" else "!"} ${status.name}", color = if (status.ok) peach else pink)
            Hint(status.detail)
        }
        Hint("Fotos entstehen ebenfalls auf deinem PC. Dafür muss Start-Cuddmi-BildKI.ps1 laufen. Es gibt keine Verbindung zu Cuddmi, dessen Anmeldung oder dessen Servern.")
        if (model.hasKey()) {
            // Removing the key also switches demo mode on, hiding the provider fields.
            TextButton(
                onClick = {
                    model.removeKey()
                    demo.value = true
                }
            ) {
                Text("Token löschen")
            }
        }
    }
}
