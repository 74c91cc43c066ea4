/*
 * Works the same as the other retention handler, forwarding its stored day count to onRetention.
 */
package com.telvovel.ezchat.ui

private class RetentionOptionSecondClick(private val actions: SettingsActions, private val days: Int) : () -> Unit {
    override fun invoke() {
        actions.onRetention(days)
    }
}
