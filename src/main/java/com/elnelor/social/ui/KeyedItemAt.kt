package com.elnelor.social.ui

// Maps an item index to the key of the item at that index.
private class KeyedItemAt(
    private val key: (Any) -> Any,
    private val items: List<Any>,
) : (Int) -> Any {
    /**
     * Throws if index is outside items; the index must come from the same list.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
