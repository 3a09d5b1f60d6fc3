/*
 * Maps a lazy-list index to an item key through key(items[index]); an out-of-range index throws.
 */
package com.elnelor.social.ui

import com.elnelor.social.data.ConversationSummary

internal class ItemKeyAt(
    private val key: (ConversationSummary) -> Any,
    private val items: List<ConversationSummary>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
