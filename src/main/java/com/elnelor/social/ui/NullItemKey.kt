package com.elnelor.social.ui

/**
 * Returns null for every item, so no item gets a stable key.
 */
private object NullItemKey : (Any) -> Any? {
    override fun invoke(item: Any): Any? = null
}
