/*
 * Handles a switch change by forwarding the new checked value for one app's package to onToggleApp
 * as it is, without negating it.
 */
package com.telvovel.ezchat.ui

private class AppToggleSwitchChange(
    private val actions: SettingsActions,
    private val toggle: AppToggle,
) : (Boolean) -> Unit {
    override fun invoke(checked: Boolean) {
        actions.onToggleApp(toggle.pkg, checked)
    }
}
