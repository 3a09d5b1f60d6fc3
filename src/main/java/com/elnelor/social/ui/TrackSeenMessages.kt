/*
 * Streams the highest sufficiently visible message seq into the view model. snapshotFlow re-reads
 * the layout as the list scrolls, and distinctUntilChanged drops repeated values.
 */
package com.elnelor.social.ui

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.snapshotFlow
import kotlin.math.max
import kotlin.math.min
import kotlinx.coroutines.flow.distinctUntilChanged

internal suspend fun trackSeenMessages(state: LazyListState, chat: ChatViewModel) {
    snapshotFlow { latestVisibleMessageSeq(state) }
        .distinctUntilChanged()
        .collect(ChatBodySeenCollector(chat))
}

// En az %60'ı görünen "m<seq>" anahtarlı satırların en büyük seq değeri; yoksa 0.
private fun latestVisibleMessageSeq(state: LazyListState): Long {
    val layoutInfo = state.layoutInfo
    // The visible height is compared against the smaller of the item and viewport heights, so an
    // item taller than the screen passes once it fills 60% of the viewport. E.g. with viewport
    // 0..800, an item of size 100 at offset -50 gives 50*10=500, which is below 600, so it is
    // skipped.
    return layoutInfo.visibleItemsInfo.mapNotNull { info ->
        (info.key as? String)
            ?.takeIf { it.startsWith("m") }
            ?.drop(1)
            ?.toLongOrNull()
            ?.takeIf {
                (min(info.offset + info.size, layoutInfo.viewportEndOffset) -
                    max(info.offset, layoutInfo.viewportStartOffset)) * 10 >=
                    min(info.size, layoutInfo.viewportEndOffset - layoutInfo.viewportStartOffset) * 6
            }
    }.maxOrNull() ?: 0L
}
