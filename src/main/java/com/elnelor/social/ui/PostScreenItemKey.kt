/*
 * Maps an index in the item list to that item's lazy-list key.
 */
package com.elnelor.social.ui

class PostScreenItemKey(private val key: (Any?) -> Any?, private val items: List<Any?>) : (Int) -> Any? { override fun invoke(idx: Int): Any? = key(items[idx]) }
