/*
 * Shows the messages posted to the given host state, through an object that is called like a
 * composable function.
 */
package de.jalvonix.cuddmi

import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable

class SnackbarHostContent(private val snackbar: SnackbarHostState) {
    @Composable
    operator fun invoke() {
        SnackbarHost(hostState = snackbar)
    }
}
