/*
 * Draws one row of the retention choice for a lazy list. The index picks a day count from items.
 * The radio button shows as selected when that count equals state.retentionDays. Tapping the row
 * or the button sends the same count to actions.onRetention. The row keeps no state of its own, so
 * the selection moves only after the caller updates state.
 */
package com.telvovel.ezchat.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.telvovel.ezchat.core.Retention

class SettingsScreenRetentionItem(
    private val items: List<Int>,
    private val actions: SettingsActions,
    private val state: SettingsState,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override operator fun invoke(scope: LazyItemScope, index: Int) {
        val days = items[index]
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clickable(onClick = { actions.onRetention(days) })
                .padding(horizontal = 8.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            RadioButton(
                selected = state.retentionDays == days,
                onClick = { actions.onRetention(days) },
            )
            // Zero gets its label with no prefix, while any other count, such as 7, is shown as
            // "After " followed by Retention.label(7).
            Text(if (days == 0) Retention.label(0) else "After " + Retention.label(days))
        }
    }
}
