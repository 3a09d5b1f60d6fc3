package com.elnelor.social.ui

import com.elnelor.social.data.SearchHit

/**
 * Adapts an item-based `contentType` lambda to the index-based form: looks up the item at the index and passes it
 * to [contentType].
 */
private class ItemContentTypeLambda(
    private val contentType: (SearchHit) -> Any?,
    private val items: List<SearchHit>,
) : (Int) -> Any? {
    /**
     * Same rule as the key adapter: index must be within items or the lookup throws.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
