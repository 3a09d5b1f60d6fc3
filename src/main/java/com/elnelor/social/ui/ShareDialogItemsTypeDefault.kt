/*
 * Returns null for every argument, whatever its value or type.
 */
package com.elnelor.social.ui

object ShareDialogItemsTypeDefault : Function1<Any?, Nothing?> {
    override fun invoke(x: Any?): Nothing? = null
}
