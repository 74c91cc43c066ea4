package com.telvovel.ezchat.ui

/** One toggle row for an app. */
data class AppToggle(
    val pkg: String,
    val label: String,
    val enabled: Boolean,
    val note: String,
    val installed: Boolean = true,
)
