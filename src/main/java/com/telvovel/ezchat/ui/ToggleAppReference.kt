package com.telvovel.ezchat.ui

/**
 * p1 and p2 reach toggleApp unchanged and in the same order.
 */
internal class ToggleAppReference(private val viewModel: ChatViewModel) : (String, Boolean) -> Unit {
    override fun invoke(p1: String, p2: Boolean) = viewModel.toggleApp(p1, p2)
}
