package com.telvovel.ezchat.ui

import com.telvovel.ezchat.core.SelectionState

/** The combine transform: unified list + drawer/search/selection state -> [InboxState]. */
internal class ChatViewModelInbox1 {
    suspend operator fun invoke(
        list: List<ThreadUi>,
        opts: ChatViewModel.ViewOpts,
        selection: SelectionState<String>,
        listenerEnabled: Boolean,
        smsDefault: Boolean,
    ): InboxState {
        // Threads and drawer are built from the same list and options, so both reflect the current
        // filter, query, archive, hidden and hits settings.
        val (threads, drawer) =
            InboxLogic.build(list, opts.filter, opts.query, opts.archived, opts.hidden, opts.hits)
        return InboxState(
            threads = threads,
            chips = drawer,
            filterApp = opts.filter,
            query = opts.query,
            showArchived = opts.archived,
            selection = selection.selected,
            listenerEnabled = listenerEnabled,
            smsDefault = smsDefault,
            // SMS features need the default-SMS role; EzChat itself writes each text it receives
            // into the phone's store, so the store is always on.
            smsAvailable = smsDefault,
        )
    }
}
