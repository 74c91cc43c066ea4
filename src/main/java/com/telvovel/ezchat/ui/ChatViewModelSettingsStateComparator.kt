/*
 * Orders app toggles so installed apps sort before uninstalled ones, and ties compare as equal.
 */
package com.telvovel.ezchat.ui

import kotlin.comparisons.compareValues

object SettingsStateComparator : Comparator<AppToggle> {
    override fun compare(a: AppToggle, b: AppToggle) =
        compareValues(b.installed, a.installed)
}
