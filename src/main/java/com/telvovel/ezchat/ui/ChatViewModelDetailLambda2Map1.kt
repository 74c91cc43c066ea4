/*
 * Maps each thread list from the source flow to the thread whose id matches, or null when that
 * list lacks it.
 */
package com.telvovel.ezchat.ui

import com.telvovel.ezchat.data.ThreadEntity
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class ChatViewModelDetailLambda2Map1(
    private val flow: Flow<List<ThreadEntity>>,
    private val id: Long,
) : Flow<ThreadEntity?> {
    override suspend fun collect(collector: FlowCollector<ThreadEntity?>) {
        // Each collect call collects the source again through its own matching collector.
        flow.collect(
            ChatViewModelDetailLambda2Map1Collector(
                collector = collector,
                id = id,
            ),
        )
    }
}
