package com.elnelor.social.ui

/**
 * Gives every item a null content type, so all items share one type.
 */
private object NullContentType : Function1<Any, Void?> {
    override fun invoke(p1: Any): Void? = null
}
