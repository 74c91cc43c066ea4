/*
 * Bundles the onboarding callbacks into one value; every handler defaults to a no-op, so callers
 * pass only those they need.
 */
package com.telvovel.ezchat.ui

class OnboardingActions(
    val onAgree: () -> Unit = {},
    val onDecline: () -> Unit = {},
    val onOpenListenerSettings: () -> Unit = {},
    val onOpenAppInfo: () -> Unit = {},
    val onNext: () -> Unit = {},
    val onMakeDefaultSms: () -> Unit = {},
    val onFinish: () -> Unit = {}
)
