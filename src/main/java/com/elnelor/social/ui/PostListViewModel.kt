package com.elnelor.social.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.elnelor.social.data.ApiException
import com.elnelor.social.data.Post
import com.elnelor.social.data.PostPage
import kotlinx.coroutines.launch

/**
 * A cursor-paged post feed: loads the first page, appends further pages,
 * and de-duplicates by post id so overlapping pages render each post once.
 *
 * [fetch] performs one page read (nextCursor -> page). [act] runs a post action
 * with this screen's [acting] and [actionError] bookkeeping; [changed] applies a
 * change through this screen's [PostStore]; [reload] re-reads one loaded post.
 */
class PostListViewModel(
    private val fetch: suspend (nextCursor: String?) -> PostPage,
    private val onUnauthorized: () -> Unit,
    private val store: PostStore = PostStore(),
) : ViewModel() {
    private var loaded by mutableStateOf<List<Post>>(emptyList())
    var loading by mutableStateOf(true)
        private set
    var refreshing by mutableStateOf(false)
        private set // refresh in progress; the loaded list stays
    var errorCode by mutableStateOf<String?>(null)
        private set
    var errorOnMore by mutableStateOf(false)
        private set
    var hasMore by mutableStateOf(false)
        private set
    private var cursor: String? = null
    val acting = mutableStateMapOf<String, Boolean>()
    var actionError by mutableStateOf<Pair<String, String>?>(null)
        private set

    /** Loaded posts as shown through [store]; recomputed on each read. */
    val posts: List<Post> get() = loaded.map { store.show(it) }

    /**
     * The first page is requested as soon as the model is created.
     */
    init { refresh() }

    /** Start over from the newest page. */
    fun refresh() { refreshing = true; load(null) }

    /** Load the next page, if there is one and no load is running. */
    fun more() { if (!loading) cursor?.let { load(it) } }

    /** Retry after an error: re-attempt the failed load (next page if loadMore
     *  failed, else the first page) — a full-screen initial-load error must be
     *  able to reload, or the screen is stuck. */
    fun retry() { if (errorOnMore) more() else refresh() }

    /** Run a post action for [postId], guarding double-submits and clearing the
     *  inline error. Handles the in-flight, error and 401 bookkeeping. */
    fun act(postId: String, block: suspend () -> Unit) {
        // A second tap while an action for this post is running is ignored; the entry is removed
        // in finally whether the action succeeded or failed.
        if (acting[postId] == true) return
        acting[postId] = true; actionError = null
        viewModelScope.launch {
            try { block() }
            catch (e: ApiException) {
                // A 401 hands off to onUnauthorized with no inline error; other failures are keyed
                // by post id so the view can show them on that post.
                if (e.status == 401) onUnauthorized() else actionError = postId to e.code
            } finally { acting.remove(postId) }
        }
    }

    /** Remove a post from view locally (e.g. after a successful delete). */
    fun removed(id: String) { loaded = loaded.filterNot { it.id == id } }

    /** Apply [change] to the post [id] through the store. */
    suspend fun changed(id: String, change: suspend () -> Post) {
        store.changeReturningPost(id, change)
    }

    /** Re-read a single loaded [id]'s fresh state in place. Does nothing if [id]
     *  isn't loaded. On 401 calls [onUnauthorized], drops the post if it
     *  vanished (404), and otherwise shows the error code. */
    fun reload(id: String, get: suspend (String) -> Post) {
        // Ids no longer loaded are skipped, so a reload cannot bring back a removed post.
        if (loaded.any { it.id == id }) viewModelScope.launch {
            val started = store.readStarted()
            try { store.accept(started, listOf(get(id))) }
            catch (e: ApiException) {
                when (e.status) {
                    401 -> onUnauthorized()
                    // A 404 means the post is gone, so it is dropped from view instead of showing
                    // an error.
                    404 -> removed(id)
                    else -> errorCode = e.code
                }
            }
        }
    }

    /** [after] = the cursor being loaded (null = newest page). The request token
     *  guards out-of-order completions: only the NEWEST request may touch shared
     *  state — its own success, error, or finally — so a superseded (stale)
     *  request can neither clear a newer [loading]/[refreshing] nor post a
     *  misattributed "Couldn't load more" banner. */
    private var newestLoad = 0
    private fun load(after: String?) {
        // Each call takes a new token, so only the most recent load's completion may change shared
        // state.
        val thisLoad = ++newestLoad
        loading = true; errorCode = null
        viewModelScope.launch {
            // The read is registered before the request starts, and its handle goes to accept with
            // the fetched items.
            val started = store.readStarted()
            try {
                val page = fetch(after)
                // A newer load started while this one was in flight, so this result is discarded
                // before it reaches the store or the list; the newer load owns loading and
                // refreshing.
                if (thisLoad != newestLoad) return@launch
                store.accept(started, page.items)
                // A null cursor means a first page, which replaces the list; any other cursor
                // appends. For example, if the loaded ids are a,b and the next page has b,c, the
                // result is a,b,c.
                loaded = ((if (after == null) page.items else loaded + page.items))
                    // De-dupe by post id, keeping the first occurrence.
                    .distinctBy { it.id }
                // A null next cursor ends paging, and more() then does nothing.
                cursor = page.nextCursor; hasMore = page.nextCursor != null
            } catch (e: ApiException) {
                if (thisLoad != newestLoad) return@launch
                // This records which load failed, so retry() re-runs the next page or the first
                // page to match.
                errorOnMore = after != null
                if (e.status == 401) onUnauthorized() else errorCode = e.code
            } finally {
                // A superseded load must not clear the flags of the newer load still running.
                if (thisLoad == newestLoad) { loading = false; refreshing = false }
            }
        }
    }
}
