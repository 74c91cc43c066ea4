package com.telvovel.ezchat.ui

/**
 * Holds the activity, and each call runs its openListenerSettings method.
 */
private class OpenListenerSettingsReference(private val activity: MainActivity) : () -> Unit {
    override fun invoke() {
        activity.openListenerSettings()
    }
}
