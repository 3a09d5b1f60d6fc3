/*
 * Turns a list index into the key that the wrapped function gives for the item at that index.
 */
package com.elnelor.social.live

internal class ChatItemKey(
    private val key: (Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int) = key(items[index])
}
