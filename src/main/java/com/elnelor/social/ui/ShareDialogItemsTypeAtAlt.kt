package com.elnelor.social.ui

/**
 * Same as the other type lookup: applies the content type function to the item at the index.
 */
class ShareDialogItemsTypeAtAlt(private val contentType: Function1<Any?, Any?>, private val items: List<Any?>) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? = this.contentType(this.items.get(index))
}
