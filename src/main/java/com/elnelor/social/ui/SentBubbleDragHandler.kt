package com.elnelor.social.ui

import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import com.elnelor.social.data.ChatMessage

/**
 * Swipe-to-reply on a sent bubble: the horizontal drag is clamped to
 * [0, most]; ending the drag at or past [replyAt] triggers reply.
 * Deleted messages get no drag handling.
 */
internal class SentBubbleDragHandler(
    private val message: ChatMessage,
    private val replyAt: Float,
    private val actions: MessageActions,
    private val drag: MutableState<Float>,
    private val current: State<ChatMessage>,
    private val most: Float
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        // Returns before installing a detector, so drags on a deleted bubble reach other handlers.
        if (message.deleted) return
                detectHorizontalDragGestures(
                    onDragEnd = {
                        if (drag.value >= replyAt) actions.reply(current.value)
                        drag.value = 0f
                    },
                    onDragCancel = { drag.value = 0f },
                    onHorizontalDrag = { change, dx ->
                        drag.value = (drag.value + dx).coerceIn(0f, most)
                        change.consume()
                    }
                )
    }
}
