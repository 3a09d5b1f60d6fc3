/*
 * Maps a lazy-list index to a content type by applying contentType to items[index]; an
 * out-of-range index throws.
 */
package com.elnelor.social.ui

import com.elnelor.social.data.ConversationSummary

internal class ItemContentTypeAt(
    private val contentType: (ConversationSummary) -> Any?,
    private val items: List<ConversationSummary>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
