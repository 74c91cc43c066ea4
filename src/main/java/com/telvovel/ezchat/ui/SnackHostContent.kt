/*
 * Holds a SnackbarHostState and, when invoked during composition, renders a SnackbarHost that
 * displays that state's current snackbar.
 */
package com.telvovel.ezchat.ui

import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable

internal class SnackHostContent(private val snackHost: SnackbarHostState) {
    @Composable
    operator fun invoke() { SnackbarHost(hostState = snackHost) }
}
