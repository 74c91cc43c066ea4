/*
 * Groups the settings callbacks into one value; every handler defaults to a no-op, so unused ones
 * can be left out.
 */
package com.telvovel.ezchat.ui

/**
 * onToggleApp receives a package name together with its new enabled state.
 */
class SettingsActions(
    val onBack: () -> Unit = {},
    val onOpenListenerSettings: () -> Unit = {},
    val onMakeDefaultSms: () -> Unit = {},
    val onToggleApp: (pkg: String, enabled: Boolean) -> Unit = { _, _ -> },
    val onRetention: (Int) -> Unit = { _ -> },
    val onSetPin: (String) -> Unit = {},
    val onDisableLock: () -> Unit = {},
    val onBiometric: (Boolean) -> Unit = { _ -> },
    val onDeleteAll: () -> Unit = {},
    val onShowLimits: () -> Unit = {}
)
