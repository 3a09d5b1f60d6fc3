/*
 * Renders the conversation at items[index] as a row, where an out-of-range index throws. The
 * PreferencesAction is remembered with viewModel as its key, so recompositions reuse one instance
 * until the view model changes.
 */
package com.elnelor.social.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.elnelor.social.data.ConversationSummary

@Composable
internal fun LazyItemScope.ConversationItem(
    items: List<ConversationSummary>,
    index: Int,
    onOpen: (ConversationSummary) -> Unit,
    viewModel: ConversationListViewModel,
) {
    val conversation = items[index]
    val onPreferences = remember(viewModel) { PreferencesAction(viewModel) }
    ConversationRow(
        conversation = conversation,
        onOpen = onOpen,
        onPreferences = onPreferences,
    )
}
