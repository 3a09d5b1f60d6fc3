/*
 * Renders the chat message at a lazy list index. The menu is offered when the viewer is a
 * moderator or a report callback exists, and opening it stores that message in the shared menu
 * state.
 */
package com.elnelor.social.live

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

import com.elnelor.social.data.StreamMessage

internal class ChatItemContent(
    private val items: List<StreamMessage>,
    private val moderator: Boolean,
    private val onReport: ((StreamMessage) -> Unit)?,
    private val menu: MutableState<StreamMessage?>,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        val message = items[index]

        ChatLine(
            message,
            moderator || onReport != null,
            remember(message) { MenuOpenAction(message, menu) },
        )
    }
}
