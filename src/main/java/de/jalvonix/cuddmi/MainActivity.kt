/*
 * Hosts the Compose UI in one activity whose context is switched to German before any resources
 * load, then draws edge-to-edge beneath transparent dark system bars.
 */
package de.jalvonix.cuddmi

import android.content.Context
import android.content.res.Configuration
import android.graphics.Color
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.SystemBarStyle
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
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
            statusBarStyle = SystemBarStyle.dark(Color.TRANSPARENT),
            navigationBarStyle = SystemBarStyle.dark(Color.TRANSPARENT),
        )
        setContent { CuddmiApp() }
    }
}
