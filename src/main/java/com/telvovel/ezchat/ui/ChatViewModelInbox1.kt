package com.telvovel.ezchat.ui

import com.telvovel.ezchat.core.SelectionState

/** The combine transform: unified list + drawer/search/selection state -> [InboxState]. */
private class ChatViewModelInbox1 {
    suspend operator fun invoke(
        list: List<ThreadUi>,
        opts: ChatViewModel.ViewOpts,
        state: SelectionState<String>,
        synced: Boolean,
        chatConfigured: Boolean,
    ): InboxState {
        // Threads and drawer are built from the same list and options, so both reflect the current
        // filter, query, archive, hidden and hits settings.
        val (threads, drawer) =
            InboxLogic.build(list, opts.filter, opts.query, opts.archived, opts.hidden, opts.hits)
        return InboxState(
            threads = threads,
            drawer = drawer,
            filter = opts.filter,
            query = opts.query,
            showArchived = opts.archived,
            selected = state.selected,
            synced = synced,
            chatConfigured = chatConfigured,
        )
    }
}
