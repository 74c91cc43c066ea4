/*
 * Forwards each query string unchanged to ChatViewModel.setQuery as a callback.
 */
package com.telvovel.ezchat.ui

internal class MainUiSetQuery(private val receiver: ChatViewModel) : (String) -> Unit {
	override fun invoke(query: String) = receiver.setQuery(query)
}
