/*
 * Wraps a MainActivity as a no-argument callback that calls biometricUnlock on each invocation.
 */
package com.telvovel.ezchat.ui

internal class BiometricUnlockReference(private val activity: MainActivity) : () -> Unit {
    override fun invoke() {
        activity.biometricUnlock()
    }
}
