/*
 * Draws the biometric-unlock switch row, bound to biometricEnabled in the settings state.
 */
package com.telvovel.ezchat.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

internal class BiometricItem(private val state: SettingsState, private val actions: SettingsActions) {
    @Composable
    fun LazyItemScope.Content() {
        // The action is passed as it is, so the switch moves only when the state it reads changes.
        SwitchRow(
            title = "Unlock with fingerprint or face",
            subtitle = "Uses the phone's biometric unlock; PIN still works",
            checked = state.biometricEnabled,
            onCheckedChange = actions.onBiometric,
        )
    }
}
