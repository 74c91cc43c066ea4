/*
 * Turns ChatViewModel.longPress into a string callback, passing the received key unchanged.
 */
package com.telvovel.ezchat.ui

internal class MainUiLongPress(private val receiver: ChatViewModel) : (String) -> Unit {
	override fun invoke(key: String) = receiver.longPress(key)
}
