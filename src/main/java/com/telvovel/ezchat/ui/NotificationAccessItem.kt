/*
 * Shows whether notification access is on. The status text, the good flag and the button label all
 * come from listenerEnabled.
 */
package com.telvovel.ezchat.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

internal class NotificationAccessItem(private val state: SettingsState, private val actions: SettingsActions) {
    @Composable
    fun LazyItemScope.Content() {
        // Both button labels lead to the same onOpenListenerSettings action; only the wording
        // differs between on and off.
        StatusRow(
            title = "Notification access",
            status = if (state.listenerEnabled) "On — new app messages are captured" else "Off — nothing new is captured",
            good = state.listenerEnabled,
            buttonText = if (state.listenerEnabled) "Manage" else "Turn on",
            onClick = actions.onOpenListenerSettings,
        )
    }
}
