package com.elnelor.social.ui

// Default per-item lambda for lazy list items: always yields null.
internal object NullItemKey : (Any?) -> Any? {
    /**
     * Returning null leaves the item without an explicit key, so it is keyed by position.
     */
    override fun invoke(item: Any?): Any? = null
}
