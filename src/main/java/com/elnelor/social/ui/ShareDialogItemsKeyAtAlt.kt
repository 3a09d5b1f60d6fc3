package com.elnelor.social.ui

/**
 * Same as the other key lookup: applies the key function to the item at the index.
 */
class ShareDialogItemsKeyAtAlt(private val key: Function1<Any?, Any?>, private val items: List<Any?>) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? = this.key(this.items.get(index))
}
