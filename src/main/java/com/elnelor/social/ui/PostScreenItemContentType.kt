/*
 * Maps an index in the item list to that item's content type.
 */
package com.elnelor.social.ui

class PostScreenItemContentType(private val contentType: (Any?) -> Any?, private val items: List<Any?>) : (Int) -> Any? { override fun invoke(idx: Int): Any? = contentType(items[idx]) }
