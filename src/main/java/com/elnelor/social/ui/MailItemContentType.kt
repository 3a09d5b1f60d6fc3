/*
 * Turns a per-item content-type lambda into a lookup by list index.
 */
package com.elnelor.social.ui

class MailItemContentType<T>(
    private val contentType: (T) -> Any?,
    private val items: List<T>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
