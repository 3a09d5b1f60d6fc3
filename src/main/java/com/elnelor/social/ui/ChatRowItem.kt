/*
 * Renders one chat row by its type as a day separator, a sent bubble or a waiting bubble. A sent
 * message counts as read when its seq is at or below chat.peerRead. It is highlighted only when
 * the shared highlight state holds exactly that seq.
 */
package com.elnelor.social.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
internal fun ChatRowItem(
    row: ChatRow,
    chat: ChatViewModel,
    actions: MessageActions,
    highlight: MutableState<Long?>,
) {
    when (row) {
        is ChatRow.Day -> DaySeparator(row.label)
        is ChatRow.Sent -> SentBubble(
            message = row.message,
            read = row.message.seq <= chat.peerRead,
            playback = chat.playback,
            peerName = chat.conversation?.peer?.displayName ?: "",
            highlighted = highlight.value != null && highlight.value == row.message.seq,
            actions = actions,
        )
        is ChatRow.Waiting -> WaitingBubble(row.item, chat)
    }
}
