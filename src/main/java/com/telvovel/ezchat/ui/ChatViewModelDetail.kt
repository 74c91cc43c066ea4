/*
 * Turns a selected thread key into a live stream of thread details, choosing the data sources by
 * the key's prefix and forwarding that stream to the collector.
 */
package com.telvovel.ezchat.ui

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flowOf

/** Emits the detail for the selected thread key; null or unknown keys give null. */
    internal suspend fun FlowCollector<ThreadDetail?>.collectDetail(
        key: String?,
        viewModel: ChatViewModel
    ) {
        val flow = when {
            key == null -> flowOf(null)
            key.startsWith("n:") -> {
                // A suffix that is not a number makes toLong throw NumberFormatException, so a
                // malformed key fails instead of giving null.
                val id = key.removePrefix("n:").toLong()
                // combine emits nothing until the messages, the thread list and the cache tick
                // have each emitted once, then rebuilds the detail whenever any of them changes.
                combine(
                    viewModel.dao.messagesFlow(id),
                    ChatViewModelDetailLambda2Map1(viewModel.dao.threadsFlow(), id),
                    viewModel.ez.cacheTick
                ) { msgs, thr, _ -> viewModel.threadDetail(msgs, thr, key) }
            }
            key.startsWith("sms:") -> {
                val id = key.removePrefix("sms:").toLong()
                // The smsTick value is ignored. It only forces a recompute.
                combine(
                    viewModel.smsTick,
                    viewModel.smsThreads,
                    viewModel.dao.smsPrefsFlow(),
                    ChatViewModelDetailLambda3(viewModel, id),
                )
            }
            else -> flowOf(null)
        }
        emitAll(flow)
}
