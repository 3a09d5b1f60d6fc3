/*
 * Maps a list index to the content-type function's value for that item.
 */
package com.elnelor.social.ui

class ShareDialogItemsTypeAt(private val contentType: Function1<Any?, Any?>, private val items: List<Any?>) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
