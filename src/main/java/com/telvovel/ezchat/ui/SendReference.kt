/*
 * Adapts ChatViewModel.send to a one-string function, passing the text through unchanged.
 */
package com.telvovel.ezchat.ui

internal class SendReference(private val viewModel: ChatViewModel) : (String) -> Unit {
    override fun invoke(text: String) = viewModel.send(text)
}
