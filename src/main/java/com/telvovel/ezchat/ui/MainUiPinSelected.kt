/*
 * Adapts ChatViewModel.pinSelected into a no-argument callback that forwards every call.
 */
package com.telvovel.ezchat.ui

internal class MainUiPinSelected(private val receiver: ChatViewModel) : () -> Unit {
	override fun invoke() = receiver.pinSelected()
}
