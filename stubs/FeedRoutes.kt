// Stand-in server endpoints for the feeds, posts, comments and reports (see StandInServer.kt):
// feed/following, discover/posts (+ available, hide), discover/people,
// posts CRUD, likes, comments, reports and video uploads under media/videos/{crid}.
package com.elnelor.social.stubs

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/** Items per page of the feeds and comment lists; the cursor is the offset of the next page. */
const val FEED_PAGE = 10

private val MENTION = Regex("@([a-z][a-z0-9_]{2,29})")

private fun StandInState.author(id: String): JsonObject = users.getValue(id).let { user ->
    buildJsonObject { put("username", user.username); put("display_name", user.displayName); put("avatar_id", user.avatarId) }
}

/** The @names in [body] that belong to an account, with their ranges. */
private fun StandInState.mentions(body: String): JsonArray = buildJsonArray {
    MENTION.findAll(body).filter { userByName(it.groupValues[1]) != null }.forEach { match ->
        add(buildJsonObject { put("username", match.groupValues[1]); put("start", match.range.first); put("end", match.range.last + 1) })
    }
}

/** The accounts [body] mentions, but its [author]; refused when one of them doesn't let the author mention them. */
private fun StandInState.mentioned(author: User, body: String): List<User> =
    MENTION.findAll(body).mapNotNull { userByName(it.groupValues[1]) }.filter { it != author }.distinct().toList()
        .also { users -> if (users.any { !allows(it, "mention_permission", author) }) fail(403, "mention_not_allowed") }

private fun StandInState.canSee(viewer: User, post: StoredPost) =
    post.visibility == "public" || post.authorId == viewer.id || (viewer.id to post.authorId) in follows

fun StandInState.postJson(post: StoredPost, viewer: User): JsonObject = buildJsonObject {
    put("id", post.id)
    put("author", author(post.authorId))
    put("body", post.body)
    put("visibility", post.visibility)
    put("created_at", post.createdAt)
    put("is_owner", post.authorId == viewer.id)
    put("like_count", post.likes.size)
    put("comment_count", comments.values.count { it.postId == post.id })
    put("liked_by_viewer", viewer.id in post.likes)
    put("media", JsonArray(post.media.mapNotNull { (id, alt) -> media[id]?.let { JsonObject(it.json() + ("alt" to JsonPrimitive(alt))) } }))
    put("mentions", mentions(post.body))
}

private fun StandInState.commentJson(comment: StoredComment, viewer: User): JsonObject = buildJsonObject {
    put("id", comment.id)
    put("post_id", comment.postId)
    put("author", author(comment.authorId))
    put("body", comment.body)
    put("created_at", comment.createdAt)
    put("is_author", comment.authorId == viewer.id)
    put("can_delete", comment.authorId == viewer.id || posts[comment.postId]?.authorId == viewer.id)
    put("mentions", mentions(comment.body))
}

private fun Call.visiblePost(viewer: User): StoredPost =
    state.posts[path("id")]?.takeIf { state.canSee(viewer, it) } ?: fail(404, "not_found")

/** The newest first. */
private fun StandInState.newest(filter: (StoredPost) -> Boolean) = posts.values.filter(filter).reversed()

fun Routes.feedRoutes() {
    // Following: the viewer's own posts and those of the accounts they follow.
    on("GET", "feed/following") {
        val me = me()
        json(page(state.newest { it.authorId == me.id || (me.id to it.authorId) in state.follows }, FEED_PAGE) { state.postJson(it, me) })
    }
    // Discover: public posts of accounts the viewer doesn't follow, less those they hid.
    on("GET", "discover/posts") {
        val me = me()
        json(page(state.newest { it.visibility == "public" && it.authorId != me.id && (me.id to it.authorId) !in state.follows && (me.id to it.id) !in state.hiddenPosts }, FEED_PAGE) { state.postJson(it, me) })
    }
    on("GET", "discover/posts/{id}/available") {
        val me = me()
        val post = state.posts[path("id")]
        json(buildJsonObject { put("available", post != null && post.visibility == "public" && (me.id to post.id) !in state.hiddenPosts) })
    }
    on("POST", "discover/posts/{id}/hide") {
        val me = me()
        state.hiddenPosts += me.id to visiblePost(me).id
        noContent()
    }
    on("GET", "discover/people") {
        val me = me()
        json(JsonArray(state.users.values.filter { it.id != me.id && (me.id to it.id) !in state.follows }.take(FEED_PAGE).map { user ->
            buildJsonObject { put("id", user.id); put("username", user.username); put("requested", (me.id to user.id) in state.followRequests) }
        }))
    }
    // The client request id makes creation idempotent; media must be the author's own uploads.
    on("POST", "posts") {
        val me = me()
        val body = body()
        val text = body.text("body").orEmpty().trim()
        val visibility = body.text("visibility")?.takeIf { it == "public" || it == "private" } ?: fail(400, "invalid_body")
        val media = (body["media"] as? JsonArray ?: JsonArray(emptyList())).map { item ->
            val input = item as? JsonObject ?: fail(400, "invalid_body")
            val stored = state.media[input.text("id")]?.takeIf { it.owner == me.id } ?: fail(400, "invalid_media")
            stored to input.text("alt").orEmpty()
        }
        val crid = body.text("client_request_id")
        crid?.let { id -> state.posts.values.firstOrNull { it.authorId == me.id && it.clientRequestId == id } }?.let { return@on json(state.postJson(it, me)) }
        when {
            text.isEmpty() && media.isEmpty() -> fail(400, "body_empty")
            media.any { it.first.kind == "video" } && media.size > 1 -> fail(400, "too_many_media")
            media.size > 4 -> fail(400, "too_many_media")
        }
        val mentioned = state.mentioned(me, text)
        val post = state.addPost(me, text, visibility, media.map { it.first.id to it.second }, crid)
        mentioned.forEach { state.notify(it, "mention", me).postId = post.id }
        json(state.postJson(post, me), 201)
    }
    on("GET", "posts/{id}") { val me = me(); json(state.postJson(visiblePost(me), me)) }
    on("DELETE", "posts/{id}") {
        val me = me()
        val post = visiblePost(me)
        if (post.authorId != me.id) fail(403, "forbidden")
        state.posts.remove(post.id)
        state.comments.values.removeAll { it.postId == post.id }
        noContent()
    }
    on("PUT", "posts/{id}/like") {
        val me = me()
        val post = visiblePost(me)
        if (post.likes.add(me.id) && post.authorId != me.id) state.notify(state.users.getValue(post.authorId), "like", me).postId = post.id
        json(state.postJson(post, me))
    }
    on("DELETE", "posts/{id}/like") { val me = me(); val post = visiblePost(me); post.likes -= me.id; json(state.postJson(post, me)) }
    on("GET", "posts/{id}/comments") {
        val me = me()
        val post = visiblePost(me)
        json(page(state.comments.values.filter { it.postId == post.id }.reversed(), FEED_PAGE) { state.commentJson(it, me) })
    }
    on("POST", "posts/{id}/comments") {
        val me = me()
        val post = visiblePost(me)
        val body = body()
        val text = body.text("body").orEmpty().trim()
        val crid = body.text("client_request_id") ?: fail(400, "invalid_body")
        state.comments.values.firstOrNull { it.authorId == me.id && it.clientRequestId == crid }?.let { return@on json(state.commentJson(it, me)) }
        if (text.isEmpty()) fail(400, "body_empty")
        val mentioned = state.mentioned(me, text)
        val comment = StoredComment(state.newId(), post.id, me.id, text, crid).also { state.comments[it.id] = it }
        if (post.authorId != me.id) state.notify(state.users.getValue(post.authorId), "comment", me).apply { postId = post.id; commentId = comment.id }
        mentioned.forEach { state.notify(it, "mention", me).apply { postId = post.id; commentId = comment.id } }
        json(state.commentJson(comment, me), 201)
    }
    on("GET", "comments/{id}") {
        val me = me()
        val comment = state.comments[path("id")]?.takeIf { c -> state.posts[c.postId]?.let { state.canSee(me, it) } == true } ?: fail(404, "not_found")
        json(state.commentJson(comment, me))
    }
    // The comment's author or the post's owner may delete it.
    on("DELETE", "comments/{id}") {
        val me = me()
        val comment = state.comments[path("id")] ?: fail(404, "not_found")
        if (comment.authorId != me.id && state.posts[comment.postId]?.authorId != me.id) fail(403, "forbidden")
        state.comments.remove(comment.id)
        noContent()
    }
    // Exactly one target, which must exist (streams live elsewhere and are taken as given).
    on("POST", "reports") {
        val me = me()
        val body = body()
        val reason = body.text("reason")?.takeIf { it in setOf("spam", "harassment", "hate", "violence", "sexual", "self_harm", "illegal", "other") }
            ?: fail(400, "invalid_reason")
        val targets = listOf("post_id", "comment_id", "username", "story_id", "stream_id").mapNotNull { key -> body.text(key)?.let { key to it } }
            .map { (key, id) -> if (key == "stream_id") body.text("stream_message_id")?.let { "stream_message_id" to "$id/$it" } ?: (key to id) else key to id }
        if (targets.size != 1) fail(400, "invalid_body")
        val (key, id) = targets.single()
        val found = when (key) {
            "post_id" -> state.posts[id]?.let { state.canSee(me, it) } == true
            "comment_id" -> id in state.comments
            "username" -> state.userByName(id) != null
            "story_id" -> id in state.stories
            else -> true
        }
        if (!found) fail(404, "not_found")
        state.reports += StoredReport(me.id, key.removeSuffix("_id").replace("username", "user") + ":" + id, reason, body.text("details"))
        noContent()
    }
    // Videos arrive whole; their frame size is not read here.
    on("PUT", "media/videos/{crid}") {
        val user = me()
        val key = user.id + "/" + path("crid")
        state.uploads[key]?.let { return@on json(state.media.getValue(it).json()) }
        val bytes = raw()
        if (bytes.isEmpty()) fail(400, "invalid_video")
        val media = StoredMedia(state.newId(), user.id, "video", bytes, 0, 0)
        state.media[media.id] = media
        state.uploads[key] = media.id
        json(media.json())
    }
}
