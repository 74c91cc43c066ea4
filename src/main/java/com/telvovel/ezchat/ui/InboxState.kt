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
    /** Whether SMS features (New message) can be used. */
    val smsAvailable: Boolean = false,
    /** Whether EzChat's texts land in the phone's SMS store; when off, the inbox explains the gaps. */
    val smsStoreEnabled: Boolean = true,
    /** Packages whose notifications EzChat captures, for the chips' On/Off marks. */
    val enabledNotifApps: Set<String> = emptySet(),
    /** The open thread's key, drawn highlighted in the list. */
    val highlightedKey: String? = null,
)
