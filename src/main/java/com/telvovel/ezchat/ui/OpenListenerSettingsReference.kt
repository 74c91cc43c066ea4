/*
 * Adapts MainActivity.openListenerSettings to a no-argument function that forwards each call.
 */
package com.telvovel.ezchat.ui

internal class OpenListenerSettingsReference(private val activity: MainActivity) : () -> Unit {
    override fun invoke() = activity.openListenerSettings()
}
