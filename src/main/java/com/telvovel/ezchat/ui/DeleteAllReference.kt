/*
 * Adapts ChatViewModel.deleteAll to a no-argument function that forwards each call.
 */
package com.telvovel.ezchat.ui

internal class DeleteAllReference(private val viewModel: ChatViewModel) : () -> Unit {
    override fun invoke() = viewModel.deleteAll()
}
