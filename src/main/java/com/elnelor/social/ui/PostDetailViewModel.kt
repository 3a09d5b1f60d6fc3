/*
 * Holds the state of one post's detail screen: the post, a cursor-paged comment list, and loading,
 * busy and error flags. refresh and more are gated by loading, while the like, send and delete
 * actions are gated by busy. Every network call runs inside guarded, which routes 401 to
 * onUnauthorized and other API errors to errorCode. listVersion lets local list edits win over an
 * earlier refresh.
 */
package com.elnelor.social.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.elnelor.social.data.ApiClient
import com.elnelor.social.data.ApiException
import com.elnelor.social.data.Comment
import com.elnelor.social.data.Post
import kotlinx.coroutines.launch

class PostDetailViewModel(
    private val api: ApiClient,
    private val postId: String,
    private val onUnauthorized: () -> Unit,
    private val onPostChanged: () -> Unit,
    private val store: PostStore = PostStore(),
    val focusComment: String? = null,
) : ViewModel() {
    private var loadedPost by mutableStateOf<Post?>(null)
    /**
     * Each read passes the stored post through store.show instead of keeping the result.
     */
    val post: Post? get() = loadedPost?.let(store::show)
    var comments by mutableStateOf<List<Comment>>(emptyList()); internal set
    var loading by mutableStateOf(true); private set
    var busy by mutableStateOf(false); private set
    var errorCode by mutableStateOf<String?>(null); private set
    var hasMore by mutableStateOf(false); internal set
    var focusGone by mutableStateOf(false); private set
    private var cursor: String? = null
    // Bumped on every local change to the comment list so an older refresh doesn't overwrite it.
    private var listVersion = 0

    init { refresh() }

    fun refresh() {
        // The version is captured before the launch, so a send or delete that finishes first makes
        // this refresh drop its page but still update the post.
        loading = true; errorCode = null; val version = ++listVersion; viewModelScope.launch {
            guarded {
                val started = store.readStarted()
                val loaded = api.post(postId)
                val page = api.comments(postId, null)
                store.accept(started, listOf(loaded))
                loadedPost = loaded
                // loadedPost is already set here, so if withFocus throws, the post is shown but
                // the comments keep their old value.
                if (version == listVersion) { comments = withFocus(page.items); cursor = page.nextCursor; hasMore = page.nextCursor != null }
            }
            loading = false
        }
    }

    // Puts the focused comment in front when it isn't already in the list.
    private suspend fun withFocus(items: List<Comment>): List<Comment> {
        val id = focusComment ?: return items
        if (items.any { it.id == id }) return items
        // A 404 only sets focusGone and keeps the page; any other error reaches guarded.
        try { return listOf(api.comment(id)) + items } catch (e: ApiException) {
            if (e.status == 404) { focusGone = true; return items }
            throw e
        }
    }

    fun more() {
        // Also blocks paging while a refresh holds loading.
        if (loading) return
        loading = true; errorCode = null; viewModelScope.launch {
            guarded {
                val from = cursor
                val page = api.comments(postId, from)
                // A refresh that moved the cursor meanwhile has replaced the list this page follows.
                if (cursor != from) return@guarded
                // Example: with ids a and b loaded and a page of b and c, only c is appended.
                comments = comments + page.items.filter { item -> comments.none { it.id == item.id } }
                cursor = page.nextCursor; hasMore = page.nextCursor != null
            }
            loading = false
        }
    }

    fun toggleLike() {
        val current = post ?: return
        // Chooses like or unlike from the post as it was when tapped.
        action { store.changeReturningPost(current.id) { if (current.likedByViewer) api.unlike(current.id) else api.like(current.id) }; onPostChanged() }
    }

    fun send(body: String, requestId: String, onSent: () -> Unit) {
        action {
            val created = store.change(postId) { api.createComment(postId, body, requestId) }
            // Moving the created comment to the front also drops any existing copy with the same
            // id.
            listVersion += 1; comments = listOf(created) + comments.filterNot { it.id == created.id }; onSent(); reloadCounts()
        }
    }

    fun deleteComment(id: String) {
        action {
            // A 404 counts as already deleted, so the comment is still removed locally.
            try { store.change(postId) { api.deleteComment(id) } } catch (e: ApiException) { if (e.status != 404) throw e }
            listVersion += 1; comments = comments.filterNot { it.id == id }; reloadCounts()
        }
    }

    fun deletePost(onDeleted: () -> Unit) {
        action { api.deletePost(postId); onPostChanged(); onDeleted() }
    }

    private suspend fun reloadCounts() {
        val started = store.readStarted()
        // Failures other than 401 are ignored, so a successful change shows no error, and
        // onPostChanged still runs.
        try { store.accept(started, listOf(api.post(postId))) } catch (e: ApiException) { if (e.status == 401) onUnauthorized() }
        onPostChanged()
    }

    private fun action(block: suspend () -> Unit) {
        // A call made while another action runs is dropped, not queued.
        if (busy) return
        busy = true; errorCode = null
        viewModelScope.launch { guarded(block); busy = false }
    }

    private suspend fun guarded(block: suspend () -> Unit) {
        try { block() } catch (e: ApiException) {
            if (e.status == 401) onUnauthorized() else errorCode = e.code
        }
    }
}
