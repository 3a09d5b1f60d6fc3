/*
 * Maps a lazy-list index to its group's content type through the given function.
 */
package com.elnelor.social.ui

import com.elnelor.social.data.StoryGroup

class StoryStripItemContentType(
    private val contentType: (StoryGroup) -> Any,
    private val items: List<StoryGroup>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = contentType(items[index])
}
