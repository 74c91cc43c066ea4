/*
 * Adapts a ChatViewModel into a plain callback that runs deleteSelected on each call.
 */
package com.telvovel.ezchat.ui

internal class DeleteSelectedReference(private val viewModel: ChatViewModel) : () -> Unit {
    override fun invoke() {
        viewModel.deleteSelected()
    }
}
