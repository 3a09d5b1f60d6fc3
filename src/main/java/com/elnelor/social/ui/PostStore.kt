package com.elnelor.social.ui

import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.snapshots.SnapshotStateMap
import com.elnelor.social.data.Post

/**
 * Not synchronized: callers keep every call on one thread, or the counters and maps can race.
 */
class PostStore {

    /** One counter for both read stamps and finished changes, so they can be compared. */
    private var clock = 0L

    /** The latest known version of each post, by id. */
    internal val known = mutableStateMapOf<String, Post>()

    /**
     * Count of unfinished changes per post; entries drop to zero but are never removed.
     */
    private val running = mutableMapOf<String, Int>()
    /**
     * Clock tick at which the latest change to each post finished, for comparing against read
     * tokens.
     */
    private val lastFinished = mutableMapOf<String, Long>()

    /** The stored version of [post] if there is one, else [post] itself. */
    fun show(post: Post): Post = known[post.id] ?: post

    /** Stamped before the read awaits, for [accept] below. */
    fun readStarted(): Long = ++clock

    /**
     * Take a freshly read list. Anything that changed or started while its
     * reply was in flight is left alone: the change is in the table, the
     * reply can only predate it.
     */
    fun accept(readToken: Long, posts: List<Post>) {
        // A read stamped 3 and a change finishing at 4 leave that post untouched; one finishing at
        // 2 lets the reply through.
        posts.filterNot { isStale(it.id, readToken) }.forEach { known[it.id] = it }
    }

    /**
     * Run [block], remembering it touched [postId].
     *
     * Counted rather than flagged, so overlapping changes to the same post
     * keep it marked until the last of them finishes.
     */
    suspend fun <T> change(postId: String, block: suspend () -> T): T {
        // Incremented before the block runs, so a read accepted mid-change already sees the post
        // as busy.
        running[postId] = (running[postId] ?: 0) + 1
        return try {
            block()
        } finally {
            running[postId] = running.getValue(postId) - 1
            // Stamped in finally, so a thrown change still blocks older replies from overwriting
            // it.
            lastFinished[postId] = ++clock
        }
    }

    /** [change], plus folding the returned post into the table. */
    suspend fun changeReturningPost(postId: String, block: suspend () -> Post): Post =
        change(postId) { block().also { known[it.id] = it } }

    /**
     * True while anything is changing [postId], or anything changed it after
     * the read started.
     */
    private fun isStale(postId: String, readToken: Long): Boolean =
        (running[postId] ?: 0) > 0 || (lastFinished[postId] ?: 0L) >= readToken
}
