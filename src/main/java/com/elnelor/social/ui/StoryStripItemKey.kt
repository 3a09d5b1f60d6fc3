/*
 * Maps a lazy-list index to the key the given function derives from its group.
 */
package com.elnelor.social.ui

import com.elnelor.social.data.StoryGroup

class StoryStripItemKey(
    private val key: (StoryGroup) -> Any,
    private val items: List<StoryGroup>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
