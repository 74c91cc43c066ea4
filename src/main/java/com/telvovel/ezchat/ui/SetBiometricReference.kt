/*
 * Adapts ChatViewModel.setBiometric to a Boolean function, passing the flag through unchanged.
 */
package com.telvovel.ezchat.ui

internal class SetBiometricReference(private val viewModel: ChatViewModel) : (Boolean) -> Unit {
    override fun invoke(enabled: Boolean) = viewModel.setBiometric(enabled)
}
