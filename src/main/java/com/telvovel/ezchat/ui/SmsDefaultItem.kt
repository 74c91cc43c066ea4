/*
 * Shows whether EzChat is the default texting app. The status text, the good flag and the button
 * label are all chosen from smsDefault.
 */
package com.telvovel.ezchat.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

internal class SmsDefaultItem(private val state: SettingsState, private val actions: SettingsActions) {
    @Composable
    fun LazyItemScope.Content() {
        // Both states use onMakeDefaultSms; only the label changes, reading "Change" when EzChat
        // is already the default.
        StatusRow(
            title = "Default texting app",
            status = if (state.smsDefault) "EzChat handles your SMS/MMS" else "Optional — texts come in through notifications",
            good = state.smsDefault,
            buttonText = if (state.smsDefault) "Change" else "Make EzChat default for texts",
            onClick = actions.onMakeDefaultSms,
        )
    }
}
