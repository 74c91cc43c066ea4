package com.telvovel.ezchat.ui

/** Combines the inbox view options into a [ChatViewModel.ViewOpts]. */
internal class ChatViewModelOpts1 {
    operator fun invoke(
        filter: String?,
        query: String,
        archived: Boolean,
        hidden: Set<String>,
        hits: Set<String>,
    ): ChatViewModel.ViewOpts {
        // Arguments go through unchanged, in constructor order.
        return ChatViewModel.ViewOpts(filter, query, archived, hidden, hits)
    }
}
