package com.elnelor.social.ui

/**
 * The default `{ null }` per-item lambda of a lazy list's `items`.
 */
private object NoItemKey : (Any) -> Any? {
    /**
     * Always null, whatever the item, so no item gets an explicit key.
     */
    override fun invoke(@Suppress("UNUSED_PARAMETER") unused: Any): Any? = null
}
