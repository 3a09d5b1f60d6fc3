/*
 * Scrolls the list back to its first item and suspends until that animation ends.
 */
package com.elnelor.social.live

import androidx.compose.foundation.lazy.LazyListState

internal suspend fun LazyListState.scrollToTop() {
    animateScrollToItem(0)
}
