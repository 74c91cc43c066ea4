/*
 * Adapts ChatViewModel.setRetention to an Int function, passing the day count through unchanged.
 */
package com.telvovel.ezchat.ui

internal class SetRetentionReference(private val viewModel: ChatViewModel) : (Int) -> Unit {
    override fun invoke(days: Int) = viewModel.setRetention(days)
}
