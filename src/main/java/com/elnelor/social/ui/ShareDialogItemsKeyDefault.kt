/*
 * A function that returns null for every argument it receives.
 */
package com.elnelor.social.ui

object ShareDialogItemsKeyDefault : Function1<Any?, Nothing?> {
    override fun invoke(x: Any?): Nothing? = null
}
