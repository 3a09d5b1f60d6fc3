// Stand-in server endpoints for stories (see StandInServer.kt): the strip, a user's stories, one story,
// view marks, viewers, save and cancel by client request id, delete, story photo/video uploads and
// replies, which arrive as chat messages in the conversation with the author.
package com.elnelor.social.stubs

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import java.time.Instant

/** Viewers and user stories per page; the cursor is the offset of the next page. */
const val STORY_PAGE = 20

private fun StandInState.storyJson(story: StoredStory): JsonObject = buildJsonObject {
    put("id", story.id)
    put("published_at", story.publishedAt)
    put("caption", story.caption)
    story.mediaId?.let { media[it] }?.let { put("media", it.json()) }
}

internal fun StandInState.canSeeStories(viewer: User, authorId: String) = authorId == viewer.id || (viewer.id to authorId) in follows

internal fun StandInState.published(authorId: String) = stories.values.filter { it.authorId == authorId && it.publishedAt != null }

private fun Call.visibleStory(viewer: User): StoredStory =
    state.stories[path("id")]?.takeIf { it.publishedAt != null && state.canSeeStories(viewer, it.authorId) } ?: fail(404, "not_found")

private fun Call.storyUpload(kind: String): kotlinx.serialization.json.JsonElement {
    val user = me()
    val key = user.id + "/" + path("crid") // as under media/uploads, whose DELETE cancels it
    state.uploads[key]?.let { return state.media.getValue(it).json() }
    val bytes = raw()
    var width = 0
    var height = 0
    if (kind == "photo") {
        val image = runCatching { javax.imageio.ImageIO.read(java.io.ByteArrayInputStream(bytes)) }.getOrNull() ?: fail(400, "invalid_image")
        width = image.width; height = image.height
    } else if (bytes.isEmpty()) fail(400, "invalid_video")
    val media = StoredMedia(state.newId(), user.id, kind, bytes, width, height)
    state.media[media.id] = media
    state.uploads[key] = media.id
    return media.json()
}

fun Routes.storyRoutes() {
    // The strip: the viewer first, then followed accounts with published stories; unseen while any is unviewed.
    on("GET", "stories") {
        val me = me()
        val authors = (listOf(me.id) + state.follows.filter { it.first == me.id }.map { it.second }).distinct()
        json(buildJsonArray {
            authors.forEach { id ->
                val stories = state.published(id).takeIf { it.isNotEmpty() } ?: return@forEach
                add(buildJsonObject {
                    put("author", state.users.getValue(id).authorJson())
                    put("unseen", id != me.id && stories.any { me.id !in it.viewers })
                })
            }
        })
    }
    on("GET", "users/{username}/stories") {
        val me = me()
        val user = state.userByName(path("username"))?.takeIf { state.canSeeStories(me, it.id) } ?: fail(404, "not_found")
        json(page(state.published(user.id), STORY_PAGE) { state.storyJson(it) })
    }
    on("GET", "stories/{id}") { json(state.storyJson(visibleStory(me()))) }
    on("POST", "stories/{id}/view") {
        val me = me()
        val story = visibleStory(me)
        if (story.authorId != me.id) story.viewers += me.id
        noContent()
    }
    on("GET", "stories/{id}/viewers") {
        val me = me()
        val story = visibleStory(me).takeIf { it.authorId == me.id } ?: fail(403, "forbidden")
        json(page(story.viewers.toList(), STORY_PAGE) { id ->
            state.users.getValue(id).let { buildJsonObject { put("username", it.username); put("display_name", it.displayName) } }
        })
    }
    // Saving by request id creates the story once; a save with media publishes it.
    on("PUT", "stories/by-request/{crid}") {
        val me = me()
        val body = body()
        val story = state.stories.values.firstOrNull { it.authorId == me.id && it.clientRequestId == path("crid") }
            ?: StoredStory(state.newId(), me.id, path("crid")).also { state.stories[it.id] = it }
        body.text("media")?.let { id ->
            state.media[id]?.takeIf { it.owner == me.id } ?: fail(400, "invalid_media")
            story.mediaId = id
        }
        body.text("caption")?.let { story.caption = it }
        if (story.mediaId != null && story.publishedAt == null) story.publishedAt = Instant.now().toString()
        json(state.storyJson(story))
    }
    // Cancelling drops an unpublished story and its uploads; twice, or for nothing, is no error.
    on("DELETE", "stories/by-request/{crid}") {
        val me = me()
        state.stories.values.firstOrNull { it.authorId == me.id && it.clientRequestId == path("crid") && it.publishedAt == null }
            ?.let { state.stories.remove(it.id) }
        noContent()
    }
    on("DELETE", "stories/{id}") {
        val me = me()
        val story = state.stories[path("id")]?.takeIf { it.authorId == me.id } ?: fail(404, "not_found")
        state.stories.remove(story.id)
        noContent()
    }
    on("PUT", "media/story-photos/{crid}") { json(storyUpload("photo")) }
    on("PUT", "media/videos/story/{crid}") { json(storyUpload("video")) }
    // A reply is a chat message to the author, keyed by the request id.
    on("POST", "stories/{id}/reply") {
        val me = me()
        val story = visibleStory(me)
        if (story.authorId == me.id) fail(422, "message_not_allowed")
        val body = body()
        val text = body.text("body")?.trim().orEmpty().ifEmpty { fail(400, "invalid_body") }
        val conversation = state.conversation(me, state.users.getValue(story.authorId))
        val message = sendMessage(me, conversation, text, body.text("client_request_id") ?: fail(400, "invalid_body"), null, null, null)
        json(state.messageJson(message, conversation, me))
    }
}
