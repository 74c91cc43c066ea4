package com.telvovel.ezchat.ui

/** Whole inbox UI state. */
data class InboxState(
    val threads: List<ThreadUi> = emptyList(),
    val chips: List<AppChip> = emptyList(),
    val filterApp: String? = null,
    val query: String = "",
    val showArchived: Boolean = false,
    val selection: Set<String> = emptySet(),
    val listenerEnabled: Boolean = true,
    val smsDefault: Boolean = false,
)
