/*
 * Turns each collected Snack into a snackbar on the given host. Because showSnackbar suspends
 * until the snackbar closes, each snack waits for the previous one.
 */
package com.telvovel.ezchat.ui

import androidx.compose.material3.SnackbarDuration
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.SnackbarResult
import kotlinx.coroutines.flow.FlowCollector

internal class SnackCollector(
    private val snackHost: SnackbarHostState
) : FlowCollector<Snack> {
    override suspend fun emit(value: Snack) {
        // A snack with an action label is shown Long, leaving time to tap it; one without a label
        // is shown Short.
        val result = snackHost.showSnackbar(
            message = value.text,
            actionLabel = value.actionLabel,
            withDismissAction = false,
            duration = if (value.actionLabel != null) SnackbarDuration.Long else SnackbarDuration.Short,
        )
        if (result == SnackbarResult.ActionPerformed) {
            value.action?.invoke()
        }
    }
}
