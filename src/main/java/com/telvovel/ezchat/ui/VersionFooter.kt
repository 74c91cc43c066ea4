/*
 * Draws a small, muted text line showing state.version for the settings list.
 */
package com.telvovel.ezchat.ui

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

internal class VersionFooter(
    private val state: SettingsState,
) {
    @Composable
    fun LazyItemScope.Content() {
        // The colour comes from the theme's onSurfaceVariant, so it follows whichever colour
        // scheme is active.
        Text(
            text = "EzChat ${state.version} · Sample Software",
            modifier = Modifier.padding(start = 16.dp, top = 12.dp, end = 16.dp, bottom = 32.dp),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            fontSize = 12.sp,
        )
    }
}
