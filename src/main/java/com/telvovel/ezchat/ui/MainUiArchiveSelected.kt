/*
 * Adapts ChatViewModel.archiveSelected into a no-argument callback that forwards each call.
 */
package com.telvovel.ezchat.ui

internal class MainUiArchiveSelected(private val receiver: ChatViewModel) : () -> Unit {
	override fun invoke() = receiver.archiveSelected()
}
