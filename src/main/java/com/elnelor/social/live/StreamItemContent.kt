/*
 * Renders the stream row for a lazy list index and passes the open callback through unchanged. An
 * index outside the list throws.
 */
package com.elnelor.social.live

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import com.elnelor.social.data.StreamInfo

private class StreamItemContent(
    private val items: List<StreamInfo>,
    private val onOpen: (StreamInfo) -> Unit,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        StreamRow(items[index], onOpen)
    }
}
