package com.telvovel.ezchat.ui

/**
 * pkg and on reach toggleApp unchanged and in the same order.
 */
internal class ToggleAppReference(private val viewModel: ChatViewModel) : (String, Boolean) -> Unit {
    override fun invoke(pkg: String, on: Boolean) = viewModel.toggleApp(pkg, on)
}
