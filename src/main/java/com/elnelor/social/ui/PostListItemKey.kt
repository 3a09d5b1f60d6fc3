package com.elnelor.social.ui

/**
 * Maps a lazy-list index to its item's key. The index must lie within items.
 */
class PostListItemKey(private val key: (Any?) -> Any?, private val items: List<Any?>) : (Int) -> Any? { override fun invoke(idx: Int): Any? = key(items[idx]) }
