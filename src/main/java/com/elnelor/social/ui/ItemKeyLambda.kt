package com.elnelor.social.ui

import com.elnelor.social.data.SearchHit

/**
 * Adapts an item-based `key` lambda to the index-based form: looks up the item at the index and passes it to [key].
 */
private class ItemKeyLambda(
    private val key: (SearchHit) -> Any?,
    private val items: List<SearchHit>,
) : (Int) -> Any? {
    /**
     * Throws if index is outside items, so items must match the list the index came from.
     */
    override fun invoke(index: Int): Any? = key(items[index])
}
