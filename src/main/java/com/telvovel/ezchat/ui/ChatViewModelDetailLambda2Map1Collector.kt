package com.telvovel.ezchat.ui

import com.telvovel.ezchat.data.ThreadEntity
import kotlinx.coroutines.flow.FlowCollector

/** Emits the thread with [id] from each thread list, or null when it is absent. */
internal class ChatViewModelDetailLambda2Map1Collector(
    private val collector: FlowCollector<ThreadEntity?>,
    private val id: Long,
) : FlowCollector<List<ThreadEntity>> {
    override suspend fun emit(value: List<ThreadEntity>) {
        // Emits null rather than skipping, so collectors see the thread disappear.
        collector.emit(value.firstOrNull { it.id == id })
    }
}
