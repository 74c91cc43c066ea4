/*
 * Searches notification and SMS threads for a query and publishes the matches as prefixed thread
 * keys.
 */
package com.telvovel.ezchat.ui

internal suspend fun setQuery(
    q: String,
    viewModel: ChatViewModel
) {
        if (q.isBlank()) {
            viewModel.searchHits.value = emptySet()
            return
        }
        // The "n:" and "sms:" prefixes match the keys that collectDetail accepts.
        val n = viewModel.dao.searchThreadIds(q).map { "n:$it" }
        val s = viewModel.ez.sms.searchThreadIds(q).map { "sms:$it" }
        // Only publish if the user hasn't typed again since.
        if (viewModel.query.value == q) viewModel.searchHits.value = (n + s).toSet()
}
