/*
 * Draws the post at a lazy-list index as a PostRow, passing the author, report and open callbacks
 * through and building delete and act handlers from the list view model and client.
 */
package com.elnelor.social.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.elnelor.social.data.ApiClient
import com.elnelor.social.data.Post

// Renders one post row; the row's handlers are remembered per view model and client.
class PostListItemContent(
    private val items: List<Any?>,
    private val onAuthor: (String) -> Unit,
    private val list: PostListViewModel,
    private val api: ApiClient,
    private val onReport: (Post) -> Unit,
    private val onOpenPost: ((Post) -> Unit)?,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        val post = items[index] as Post
        val deleteHandler = remember(list, api) { PostDeleteHandler(list, api) }
        val actHandler = remember(list, api) { PostActHandler(list, api) }
        // Actions stay enabled unless the post's id is marked as acting, and the error text shows
        // only when actionError belongs to this post.
        PostRow(post, onAuthor, deleteHandler, onReport, actHandler, !list.acting.getOrDefault(post.id, false), onOpenPost, list.actionError?.takeIf { it.first == post.id }?.second)
    }
}
