/*
 * Exposes markReadSelected on the view model as a plain no-argument callback.
 */
package com.telvovel.ezchat.ui

internal class MainUiMarkReadSelected(private val receiver: ChatViewModel) : () -> Unit {
	override fun invoke() = receiver.markReadSelected()
}
