/*
 * Draws one story ring for each list position in a lazy list, taking the name, avatar and unseen
 * flag from the group's author.
 */
package com.elnelor.social.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import com.elnelor.social.data.StoryGroup

class StoryStripItemContent(
    private val items: List<StoryGroup>,
    private val onUser: (String) -> Unit
) {
    @Composable
    operator fun LazyItemScope.invoke(index: Int) {
        val group = items[index]
        StoryRing(
            name = group.author.displayName,
            unseen = group.unseen,
            avatarId = group.author.avatarId,
            contentDescription = group.author.displayName,
            onClick = { onUser(group.author.username) }
        )
    }
}
