/*
 * Wraps the view model's selectAll as a no-argument callback that forwards each call.
 */
package com.telvovel.ezchat.ui

internal class MainUiSelectAll(private val receiver: ChatViewModel) : () -> Unit {
	override fun invoke() = receiver.selectAll()
}
