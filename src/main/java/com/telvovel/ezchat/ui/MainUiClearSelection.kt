/*
 * Wraps the view model's clearSelection as a no-argument callback that forwards each call.
 */
package com.telvovel.ezchat.ui

internal class MainUiClearSelection(private val receiver: ChatViewModel) : () -> Unit {
	override fun invoke() = receiver.clearSelection()
}
