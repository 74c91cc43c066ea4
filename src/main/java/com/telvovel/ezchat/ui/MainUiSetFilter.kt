/*
 * Passes a nullable filter string straight to ChatViewModel.setFilter, null included.
 */
package com.telvovel.ezchat.ui

internal class MainUiSetFilter(private val receiver: ChatViewModel) : (String?) -> Unit {
	override fun invoke(filter: String?) = receiver.setFilter(filter)
}
