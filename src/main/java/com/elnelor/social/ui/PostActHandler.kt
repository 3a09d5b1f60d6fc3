package com.elnelor.social.ui

import com.elnelor.social.data.ApiClient
import com.elnelor.social.data.Post

// Runs the post's action through the view model's per-post act().
internal class PostActHandler(
    private val list: PostListViewModel,
    private val api: ApiClient,
) : (Post) -> Unit {
    override fun invoke(target: Post) {
        // Each call builds a new ActOnPost holding the tapped post as it was at that moment.
        list.act(target.id, ActOnPost(list, target, api))
    }
}
