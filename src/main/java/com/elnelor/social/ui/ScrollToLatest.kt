/*
 * Animates the list to index 0 and suspends until the scroll finishes.
 */
package com.elnelor.social.ui

import androidx.compose.foundation.lazy.LazyListState

internal suspend fun scrollToLatest(state: LazyListState) {
    state.animateScrollToItem(0)
}
