/*
 * A click handler that passes its fixed day count to onRetention.
 */
package com.telvovel.ezchat.ui

private class RetentionOptionClick(private val actions: SettingsActions, private val days: Int) : () -> Unit {
    override fun invoke() {
        actions.onRetention(days)
    }
}
