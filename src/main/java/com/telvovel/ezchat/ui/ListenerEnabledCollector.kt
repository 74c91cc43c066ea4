/*
 * On each emitted value, true sets listenerEnabled directly, while false triggers refreshListener
 * instead of storing false.
 */
package com.telvovel.ezchat.ui

import kotlinx.coroutines.flow.FlowCollector

internal class ListenerEnabledCollector(
    private val model: ChatViewModel,
) : FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) {
        if (value) model.listenerEnabled.value = true else model.refreshListener()
    }
}
