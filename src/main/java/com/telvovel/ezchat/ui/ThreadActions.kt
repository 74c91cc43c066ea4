/*
 * Bundles three callbacks, each defaulting to a no-op; only onBack may be null.
 */
package com.telvovel.ezchat.ui

class ThreadActions(
    val onBack: (() -> Unit)? = {},
    val onSend: (String) -> Unit = {},
    val onOpenInApp: () -> Unit = {},
)
