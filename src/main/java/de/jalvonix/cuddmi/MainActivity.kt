/*
 * Hosts the Compose UI in one activity whose context is switched to German before any resources
 * load, then draws edge-to-edge beneath transparent dark system bars.
 */
package de.jalvonix.cuddmi

import android.content.Context
import android.content.res.Configuration
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.SystemBarStyle
import androidx.activity.compose.BackHandler
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import java.util.Locale

class MainActivity : ComponentActivity() {
    // Deutsche UI: Locale einmal beim Basis-Context setzen.
    override fun attachBaseContext(newBase: Context) {
        // Copying the incoming configuration leaves the base context untouched, while
        // createConfigurationContext yields a context that resolves German resources for every
        // later lookup.
        val config = Configuration(newBase.resources.configuration)
        config.setLocale(Locale.GERMAN)
        super.attachBaseContext(newBase.createConfigurationContext(config))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        AppUpdates.get(this).schedule()
        // Die App rendert edge-to-edge; die Systemleisten bleiben
        // dunkel bzw. transparent.
        enableEdgeToEdge(
            statusBarStyle = SystemBarStyle.dark(android.graphics.Color.TRANSPARENT),
            navigationBarStyle = SystemBarStyle.dark(android.graphics.Color.TRANSPARENT),
        )
        // The pages draw light text on the dark colours above.
        setContent { MaterialTheme(darkColorScheme(background = background)) { CuddmiApp(viewModel()) } }
    }
}

/*
 * Draws the app's root screen from an AppModel and keeps its own navigation as a saveable list of
 * route strings, where the last entry is the page on screen. Each route is split into a page name
 * and an optional id. Those go to the content area together with navigate and back lambdas, which
 * push or pop the list and drop pending notices. Effects keyed on the route and on data sizes
 * settle model events, leave pages whose item was deleted, and show model.notice once as a
 * snackbar. A fatal error or a blank profile name replaces the scaffold, except on the backup
 * page.
 */
/**
 * Fills both the outer Surface and the Scaffold container, so the area outside the 840 dp column
 * matches the page.
 */
val background = Color(0xFF0A0909)
val panel = Color(0xFF222123)
val muted = Color(0xFFABA6AF)
val peach = Color(0xFFFF9F5E)
val pink = Color(0xFFFF4D88)

@Composable
fun CuddmiApp(model: AppModel) {
    // Navigationsstapel: jede Route ist "seite" oder "seite:id".
    val history = rememberSaveable { mutableStateOf(listOf("home")) }
    val route = history.value.last()
    // For "role:42", page is "role" and id is "42". For "home" there is no colon, so id becomes
    // the empty default.
    val page = route.substringBefore(':')
    val id = route.substringAfter(':', "")
    // Keyed only on the route string, so pushing the route that is already on top does not run it
    // again.
    LaunchedEffect(route) { model.settleEvent() }

    val snackbar = remember { SnackbarHostState() }
    // Pushes without checking for duplicates. It also clears the current error and any notice, so
    // messages from the old page are not shown on the new one.
    val navigate = { target: String ->
        snackbar.currentSnackbarData?.dismiss()
        model.notice = null
        history.value = history.value + target
        model.error = null
    }
    // Never pops the last entry, so history.value.last() always has an element.
    val back = {
        snackbar.currentSnackbarData?.dismiss()
        model.notice = null
        if (history.value.size > 1) history.value = history.value.dropLast(1)
    }
    // Keying on the list sizes makes a deletion re-run the check. The fallback replaces the whole
    // stack, which discards all back history.
    LaunchedEffect(route, model.data.characters.size, model.data.chats.size) {
        // Falls eine Seite durch Löschen verschwindet, niemals leer stehen bleiben.
        if ((page == "role" && model.character(id) == null) || (page == "chat" && model.chat(id) == null)) {
            history.value = listOf("me")
        }
    }
    // Clearing notice after the snackbar ends lets the same text be shown again later.
    LaunchedEffect(model.notice) {
        model.notice?.let { snackbar.showSnackbar(it); model.notice = null }
    }
    // Only takes over system back when there is something to pop; otherwise the default behaviour
    // applies.
    BackHandler(enabled = history.value.size > 1) { back() }

    // Lets the backup page open before any profile name exists, so data can be restored from the
    // welcome screen.
    val enteredContent = model.data.profile.name.isNotBlank() || page == "backup"
    Surface(modifier = Modifier.fillMaxSize(), color = background) {
        Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.TopCenter) {
            // Returning early also skips the error dialogs below.
            if (model.fatal != null && page != "backup") {
                Column(modifier = Modifier.safeDrawingPadding().padding(24.dp), verticalArrangement = Arrangement.Top) {
                    Text("Deine Daten bleiben erhalten", style = MaterialTheme.typography.headlineSmall)
                    Text(model.fatal!!)
                    PrimaryButton("Sicherung wiederherstellen", { navigate("backup") })
                }
                return@Box
            }
            if (!enteredContent) {
                WelcomeColumnContent(rememberSaveable { mutableStateOf("") }, rememberSaveable { mutableStateOf("") }, model) { navigate("backup") }
                return@Box
            }
            Scaffold(
                modifier = Modifier.widthIn(max = 840.dp).fillMaxSize().safeDrawingPadding(),
                bottomBar = { CuddmiNavigationBarContent(page, history)() },
                snackbarHost = { SnackbarHostContent(snackbar)() },
                containerColor = background
            ) { padding ->
                pageContent(model, page, id, navigate, back)(padding)
            }
            model.error?.let { message ->
                AlertDialog(
                    onDismissRequest = { model.error = null },
                    confirmButton = errorDismissButton(model),
                    title = { ErrorTitle() },
                    text = { ErrorText(message) }
                )
            }
            // Only the confirm button can close this dialog.
            model.saveError?.let { message ->
                AlertDialog(
                    onDismissRequest = { /* Lässt sich nicht durch Antippen außerhalb schließen. */ },
                    confirmButton = { SaveErrorConfirmButton(model) },
                    title = { SaveErrorTitle() },
                    text = { SaveErrorText(message) }
                )
            }
        }
    }
}

@Composable
private fun ErrorTitle() = Text("Hinweis")

@Composable
private fun ErrorText(message: String) = Text(message)

@Composable
private fun SaveErrorTitle() = Text("Speichern fehlgeschlagen")

@Composable
private fun SaveErrorText(message: String) = Text(message)

// Saves the current data again and closes the dialog; a new failure opens it again.
@Composable
private fun SaveErrorConfirmButton(model: AppModel) = TextButton({ model.retrySave() }) { Text("Erneut speichern") }
