/*
 * Requests older messages once the index reaches the last six positions; total 30 triggers from
 * index 24 up, and total 0 never triggers.
 */
package com.elnelor.social.ui

import kotlinx.coroutines.flow.FlowCollector

internal class ChatBodyLoadOlderCollector(
    private val chat: ChatViewModel,
) : FlowCollector<Pair<Int, Int>> {
    override suspend fun emit(value: Pair<Int, Int>) {
        val (index, total) = value
        if (total > 0 && index >= total - 6) {
            chat.loadOlder()
        }
    }
}
