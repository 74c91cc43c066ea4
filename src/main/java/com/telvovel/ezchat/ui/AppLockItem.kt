/*
 * Renders the app-lock switch row for a lazy settings list. The switch reads lockEnabled from the
 * shared settings state, and a change either raises a caller-owned PIN dialog flag or calls the
 * disable action.
 */
package com.telvovel.ezchat.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class AppLockItem(
    private val state: SettingsState,
    private val actions: SettingsActions,
    private val pinDialog: MutableState<Boolean>,
) {
    @Composable
    fun LazyItemScope.Content() {
        SwitchRow(
            title = "App lock",
            subtitle = if (state.lockEnabled) "PIN required to open EzChat" else "Ask for a PIN when EzChat opens",
            checked = state.lockEnabled,
            onCheckedChange = { checked ->
                // Turning the lock on first asks for a PIN; turning it off disables it directly
                if (checked) {
                    // This only sets the shared flag. The switch stays bound to state.lockEnabled,
                    // so it does not flip on here.
                    pinDialog.value = true
                } else {
                    actions.onDisableLock()
                }
            },
        )
    }
}
