package com.elnelor.social.ui

import com.elnelor.social.data.ApiClient
import com.elnelor.social.data.Post

// Deletes an own post through the view model's per-post act(), then drops it from the list.
internal class PostDeleteHandler(
    private val list: PostListViewModel,
    private val api: ApiClient,
) : (Post) -> Unit {
    override fun invoke(target: Post) {
        // removed runs only if deletePost returns without throwing, so a failed delete leaves the
        // post listed.
        list.act(target.id) { api.deletePost(target.id); list.removed(target.id) }
    }
}
