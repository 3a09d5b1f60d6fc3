/*
 * Key function that returns null for every item.
 */
package com.elnelor.social.live

internal object ChatNullKey : (Any?) -> Any? {
    override fun invoke(item: Any?) = null
}
