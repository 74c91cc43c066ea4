/*
 * Adapts a ChatViewModel into a plain callback that calls toggleArchived on each invocation.
 */
package com.telvovel.ezchat.ui

internal class ToggleArchivedReference(private val viewModel: ChatViewModel) : () -> Unit {
    override fun invoke() {
        viewModel.toggleArchived()
    }
}
