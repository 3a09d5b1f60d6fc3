/*
 * Forwards only positive sequence numbers to chat.seen, so zero and negative values are dropped.
 */
package com.elnelor.social.ui

import kotlinx.coroutines.flow.FlowCollector

internal class ChatBodySeenCollector(
    private val chat: ChatViewModel,
) : FlowCollector<Long> {
    override suspend fun emit(value: Long) {
        if (value > 0) {
            chat.seen(value)
        }
    }
}
