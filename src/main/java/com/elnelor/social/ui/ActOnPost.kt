package com.elnelor.social.ui

import com.elnelor.social.data.ApiClient
import com.elnelor.social.data.Post

// Likes or unlikes the post as it was when tapped, folding the server's answer into the list's store.
internal class ActOnPost(
    private val list: PostListViewModel,
    private val target: Post,
    private val api: ApiClient,
) : suspend () -> Unit {
    override suspend fun invoke() {
        // likedByViewer comes from the post captured at tap time, not the list's current copy, so
        // the call matches what was on screen.
        list.changed(target.id) { if (target.likedByViewer) api.unlike(target.id) else api.like(target.id) }
    }
}
