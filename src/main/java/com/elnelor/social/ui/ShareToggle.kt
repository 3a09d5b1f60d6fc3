/*
 * Flips one conversation's membership in the shared set of selected ids each time it is called.
 * This lets it serve as a checkbox callback.
 */
package com.elnelor.social.ui

import androidx.compose.runtime.MutableState
import com.elnelor.social.data.ConversationSummary

internal class ShareToggle(private val conversation: ConversationSummary, private val selected: MutableState<Set<String>>) : (Boolean) -> Unit {
    override fun invoke(enabled: Boolean) {
        selected.value = if (selected.value.contains(conversation.id)) selected.value - conversation.id else selected.value + conversation.id
    }
}
