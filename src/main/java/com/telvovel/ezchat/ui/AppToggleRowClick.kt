/*
 * Handles a click on a row by passing the negation of one app's enabled flag to onToggleApp.
 */
package com.telvovel.ezchat.ui

private class AppToggleRowClick(
    private val actions: SettingsActions,
    private val toggle: AppToggle,
) : () -> Unit {
    override fun invoke() {
        actions.onToggleApp(toggle.pkg, !toggle.enabled)
    }
}
