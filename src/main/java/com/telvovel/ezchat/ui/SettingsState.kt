/*
 * Holds one immutable snapshot of listener, SMS, app, retention, lock and biometric settings, plus
 * version text.
 */
package com.telvovel.ezchat.ui

data class SettingsState(
    val listenerEnabled: Boolean,
    val smsDefault: Boolean,
    val apps: List<AppToggle>,
    val retentionDays: Int,
    val lockEnabled: Boolean,
    val biometricEnabled: Boolean,
    val biometricAvailable: Boolean,
    val version: String,
)
