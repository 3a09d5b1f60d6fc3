/*
 * Maps a list index to the key of the item at that index.
 */
package com.elnelor.social.ui

private class ItemKeyFunction<T : Any>(
    private val key: (T) -> Any,
    private val items: List<T>,
) : Function1<Int, Any> {
    override fun invoke(index: Int): Any = key(items[index])
}
