/*
 * Draws one row for each app in a lazy list, picked by index from items. The row holds the app's
 * badge, its label and note, and a switch bound to toggle.enabled. Every change goes out through
 * actions.onToggleApp with the package name and the wanted state. The row keeps no local state, so
 * the switch moves only once the caller supplies a new AppToggle list. Apps that are not installed
 * still get a row.
 */
package com.telvovel.ezchat.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

class SettingsScreenToggleItem(
    private val items: List<AppToggle>,
    private val actions: SettingsActions,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override operator fun invoke(scope: LazyItemScope, index: Int) {
        val toggle = items[index]
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clickable(
                    onClick = { actions.onToggleApp(toggle.pkg, !toggle.enabled) },
                )
                .padding(horizontal = 16.dp, vertical = 8.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            AppBadge(toggle.pkg, 28.dp)
            Spacer(Modifier.width(12.dp))
            // Weight 1f lets the text column take all the width left over, which pushes the switch
            // to the end of the row.
            Column(Modifier.weight(1f)) {
                // A missing app keeps its label but gets a suffix, so the user can see the toggle
                // may have no effect yet.
                Text(
                    text = toggle.label + (if (!toggle.installed) " (not installed)" else ""),
                    fontWeight = FontWeight.Medium,
                )
                Text(
                    text = toggle.note,
                    fontSize = 12.sp,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
            Switch(
                checked = toggle.enabled,
                onCheckedChange = { checked -> actions.onToggleApp(toggle.pkg, checked) },
            )
        }
    }
}
