/*
 * Adapts ChatViewModel.openInApp to a no-argument function that forwards each call.
 */
package com.telvovel.ezchat.ui

internal class OpenInAppReference(private val viewModel: ChatViewModel) : () -> Unit {
    override fun invoke() = viewModel.openInApp()
}
