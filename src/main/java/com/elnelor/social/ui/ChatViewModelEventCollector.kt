/*
 * Routes live events into ChatViewModel state, ignoring events for other conversations and event
 * kinds it does not handle. Ready triggers a catch-up and resends retryable failures. New messages
 * are merged with the same seq gap check used after sending. Read receipts, reactions, edits,
 * hides and typing each update the matching view model field or call.
 */
package com.elnelor.social.ui

import androidx.lifecycle.viewModelScope
import com.elnelor.social.data.LiveEvent
import kotlin.math.max
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.launch

internal class ChatViewModelEventCollector(
    private val viewModel: ChatViewModel,
) : FlowCollector<LiveEvent> {
    override suspend fun emit(event: LiveEvent) {
        when (event) {
            LiveEvent.Ready -> {
                viewModel.catchUp()
                // Only items that failed with a retryable error are resent; the others stay
                // failed.
                viewModel.pending
                    .filter { it.status == PendingStatus.FAILED && it.retryable }
                    .forEach(viewModel::deliver)
            }
            is LiveEvent.NewMessage ->
                if (event.conversationId == viewModel.conversationId) {
                    // A message from the peer ends their typing indicator at once instead of
                    // waiting for the timer.
                    if (!event.message.fromMe) {
                        viewModel.peerTypingJob?.cancel()
                        viewModel.peerTyping = false
                    }
                    // A jump in seq means messages were missed; fetch them after merging.
                    val hasGap = event.message.seq > viewModel.lastSeq() + 1
                    viewModel.merge(listOf(event.message))
                    if (hasGap) viewModel.catchUp()
                }
            is LiveEvent.Read ->
                if (event.conversationId == viewModel.conversationId) {
                    // Taking the max keeps the read marker from moving backward when receipts
                    // arrive out of order: 12 then 10 stays 12.
                    viewModel.peerRead = max(viewModel.peerRead, event.seq)
                }
            is LiveEvent.ReactionsChanged ->
                if (event.conversationId == viewModel.conversationId) {
                    viewModel.setReactions(event.seq, event.reactions)
                }
            is LiveEvent.MessageChanged ->
                if (event.conversationId == viewModel.conversationId) {
                    viewModel.changed(event.message)
                }
            is LiveEvent.MessageHidden ->
                if (event.conversationId == viewModel.conversationId) {
                    viewModel.dropHidden(event.seq)
                }
            is LiveEvent.Typing ->
                if (event.conversationId == viewModel.conversationId) {
                    // Each typing event replaces any earlier timer, so only the latest expiry
                    // applies.
                    viewModel.peerTypingJob?.cancel()
                    viewModel.peerTyping = event.typing
                    if (event.typing) {
                        viewModel.peerTypingJob = viewModel.viewModelScope.launch {
                            // The indicator clears one second after the stated expiry, so an
                            // expiry of 5000 ms hides it after 6000 ms if no later event arrives.
                            delay(event.expiresInMs + 1_000)
                            viewModel.peerTyping = false
                        }
                    }
                }
            else -> {}
        }
    }
}
