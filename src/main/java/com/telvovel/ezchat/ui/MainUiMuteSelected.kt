/*
 * Exposes the view model's muteSelected as a no-argument callback that forwards each call.
 */
package com.telvovel.ezchat.ui

internal class MainUiMuteSelected(private val receiver: ChatViewModel) : () -> Unit {
	override fun invoke() = receiver.muteSelected()
}
