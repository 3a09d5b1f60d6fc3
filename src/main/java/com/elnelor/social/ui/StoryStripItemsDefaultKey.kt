package com.elnelor.social.ui

/**
 * Default key that always returns null for any item.
 */
object StoryStripItemsDefaultKey : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
