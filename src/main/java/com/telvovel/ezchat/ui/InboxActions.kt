package com.telvovel.ezchat.ui

import androidx.compose.runtime.Stable

/**
 * Every callback the inbox can call, in one stable bundle.
 */
@Stable
class InboxActions(
    val onOpen: (String) -> Unit = {},
    val onLongPress: (String) -> Unit = {},
    val onToggleSelect: (String) -> Unit = {},
    val onClearSelection: () -> Unit = {},
    val onSelectAll: () -> Unit = {},
    val onQuery: (String) -> Unit = {},
    val onFilter: (String?) -> Unit = {},
    val onToggleArchived: () -> Unit = {},
    val onDeleteSelected: () -> Unit = {},
    val onPinSelected: () -> Unit = {},
    val onMuteSelected: () -> Unit = {},
    val onArchiveSelected: () -> Unit = {},
    val onMarkReadSelected: () -> Unit = {},
    val onSettings: () -> Unit = {},
    val onFixAccess: () -> Unit = {},
    val onCompose: () -> Unit = {},
    val onShowCatchupNotice: () -> Unit = {},
)
