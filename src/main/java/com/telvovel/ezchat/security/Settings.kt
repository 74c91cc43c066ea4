/*
 * Immutable settings snapshot whose defaults match what Prefs reads for missing keys.
 */
package com.telvovel.ezchat.security

import com.telvovel.ezchat.core.KnownApps

data class Settings(
    val onboardingDone: Boolean = false,
    val enabledApps: Set<String> = KnownApps.defaultEnabled(),
    val retentionDays: Int = 0,
    val lockEnabled: Boolean = false,
    val biometricEnabled: Boolean = false,
)
