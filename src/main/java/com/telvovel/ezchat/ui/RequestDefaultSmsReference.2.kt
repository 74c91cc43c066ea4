package com.telvovel.ezchat.ui

/**
 * Holds the activity, and each call runs its requestDefaultSms method.
 */
private class RequestDefaultSmsReference(private val activity: MainActivity) : () -> Unit {
    override fun invoke() {
        activity.requestDefaultSms()
    }
}
