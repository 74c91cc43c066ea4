package com.telvovel.ezchat.ui

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.firstOrNull
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.map

/** Emits the detail for the selected thread key; null or unknown keys give null. */
    internal suspend fun FlowCollector<ThreadDetail?>.collectSpecial(
        s: String?,
        viewModel: ChatViewModel
    ) {
        val flow = when {
            s == null -> flowOf(null)
            s.startsWith("n:") -> {
                // A suffix that isn't a number, such as "n:abc", makes toLong() throw.
                val id = s.removePrefix("n:").toLong()
                // This re-emits when the messages, the thread list or cacheTick change. It gives
                // null once the thread is gone.
                combine(
                    viewModel.dao.messagesFlow(id),
                    viewModel.dao.threadsFlow().map { it.find { t -> t.id == id } },
                    viewModel.ez.cacheTick
                ) { msgs, thr, _ ->
                    if (thr == null) null else ThreadDetail(notifThread(thr, viewModel.ez.repo), viewModel.ez.messages(msgs))
                }
            }
            s.startsWith("sms:") -> {
                val id = s.removePrefix("sms:").toLong()
                // The smsTick and prefs values are ignored. They only force a recompute.
                combine(viewModel.smsTick, viewModel.smsThreads, viewModel.dao.smsPrefsFlow()) { _, threads, _ ->
                    val read = viewModel.ez.sms.threadFlow(id).firstOrNull()
                    threads.find { it.smsThreadId == id }?.let {
                        ThreadDetail(smsThread(it, viewModel.ez), read ?: emptySet())
                    }
                }
            }
            else -> flowOf(null)
        }
        emitAll(flow)
}
