package com.telvovel.ezchat.ui

/**
 * Holds the activity, and each call runs its biometricUnlock method.
 */
private class BiometricUnlockReference(private val activity: MainActivity) : () -> Unit {
    override fun invoke() {
        activity.biometricUnlock()
    }
}
