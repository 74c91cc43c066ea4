/*
 * Forwards each call of a no-argument callback to MainActivity.openListenerSettings.
 */
package com.telvovel.ezchat.ui

internal class MainUiOpenListenerSettings(private val receiver: MainActivity) : () -> Unit {
	override fun invoke() = receiver.openListenerSettings()
}
