/*
 * Lays out two outlined buttons side by side in the settings list. One goes straight to the limits
 * action, and the other only raises a caller-owned flag that asks for delete confirmation.
 */
package com.telvovel.ezchat.ui

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal class LimitsButtonsRow(
    private val actions: SettingsActions,
    private val deleteDialog: MutableState<Boolean>,
) {
    @Composable
    fun LazyItemScope.Content() {
        Row(Modifier.padding(horizontal = 16.dp, vertical = 4.dp)) {
            OutlinedButton(onClick = actions.onShowLimits) {
                Text("Limits")
            }
            // A fixed 8dp gap keeps the two buttons apart.
            Spacer(Modifier.width(8.dp))
            // Nothing is deleted here; the caller that owns the flag decides what happens next.
            OutlinedButton(onClick = { deleteDialog.value = true }) {
                Text("Delete all")
            }
        }
    }
}
