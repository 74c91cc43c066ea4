/*
 * Adapts ChatViewModel.toggleSelect into a callback that takes the key to toggle.
 */
package com.telvovel.ezchat.ui

internal class MainUiToggleSelect(private val receiver: ChatViewModel) : (String) -> Unit {
	override fun invoke(key: String) = receiver.toggleSelect(key)
}
