package com.elnelor.social.data

import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json

// Story, discovery and orbit requests: each builds a path, sends it through the shared request
// helpers, and decodes the reply.
// Helpers used here, declared elsewhere in this class:
//   private suspend fun uploadVideoKind(clientRequestId: String, source: VideoSource, onProgress: (Float) -> Unit, isStory: Boolean): Media
//   private suspend fun upload(path: String, bytes: ByteArray, onProgress: (Float) -> Unit): String
//   private fun encode(value: String): String
//   private fun cursorQuery(cursor: String): String
//   private suspend fun sendUnit(method: String, path: String, body: String?)
//   private suspend fun execute(method: String, path: String, body: String?): String
class ApiClient(
    private val json: Json,
) {
    /** Creates or updates one story keyed by the client request id. */
    suspend fun saveStory(request: String, media: String?, caption: String?): Story {
        // PUT keyed by the client request id lets a retried save target the same story instead of
        // creating a second one.
        val raw = execute(
            "PUT",
            "stories/by-request/${encode(request)}",
            json.encodeToString(StoryInput.serializer(), StoryInput(media, caption)),
        )
        return json.decodeFromString(Story.serializer(), raw)
    }

    /** Deletes a story. */
    suspend fun deleteStory(id: String) {
        sendUnit("DELETE", "stories/${encode(id)}", null)
    }

    /** Cancels a story authoring flow by its client request id. */
    suspend fun cancelStory(request: String) {
        // Uses the same by-request path as saveStory, so a flow can be cancelled before any server
        // story id is known.
        sendUnit("DELETE", "stories/by-request/${encode(request)}", null)
    }

    /** Marks a story as viewed. */
    suspend fun viewStory(id: String) {
        // Sends an empty JSON object rather than no body, so the POST always carries a JSON
        // payload.
        sendUnit("POST", "stories/${encode(id)}/view", "{}")
    }

    /** Reads one page of a story's viewers. */
    suspend fun storyViewers(id: String, cursor: String): StoryViewerPage {
        // Pagination is left to cursorQuery, which builds the whole query suffix appended after
        // the viewers path.
        val uri = "stories/${encode(id)}/viewers${cursorQuery(cursor)}"
        return json.decodeFromString(StoryViewerPage.serializer(), execute("GET", uri, null))
    }

    /** Replies to a story with a chat message. */
    suspend fun replyStory(id: String, request: String, text: String): ChatMessage {
        // The request id travels inside the body here, not in the path, while the story id stays
        // in the path.
        val payload = StoryReply(request, text)
        val raw = execute(
            "POST",
            "stories/${encode(id)}/reply",
            json.encodeToString(StoryReply.serializer(), payload),
        )
        return json.decodeFromString(ChatMessage.serializer(), raw)
    }

    /** Uploads a story photo. */
    suspend fun uploadStoryPhoto(
        request: String,
        bytes: ByteArray,
        progress: (Float) -> Unit,
    ): Media = json.decodeFromString(
        Media.serializer(),
        upload("media/story-photos/${encode(request)}", bytes, progress),
    )

    /** Uploads a story video. */
    suspend fun uploadStoryVideo(
        request: String,
        source: VideoSource,
        progress: (Float) -> Unit,
    ): Media = uploadVideoKind(request, source, progress, true)

    /** Checks whether one discovery post is still available. */
    suspend fun discoveryAvailable(id: String): DiscoveryAvailability = json.decodeFromString(
        DiscoveryAvailability.serializer(),
        execute("GET", "discover/posts/${encode(id)}/available", null),
    )

    /** Reads one discovery post page. */
    suspend fun discover(cursor: String): PostPage = json.decodeFromString(
        PostPage.serializer(),
        execute("GET", "discover/posts${cursorQuery(cursor)}", null),
    )

    /** Reads suggested people to discover. */
    suspend fun suggestions(): List<SuggestedUser> = json.decodeFromString(
        ListSerializer(SuggestedUser.serializer()),
        execute("GET", "discover/people", null),
    )

    /** Reads one page of a discovery ring. */
    suspend fun orbit(ring: String, cursor: String? = null, limit: Int = 12): OrbitPage {
        // A null cursor adds no cursor parameter, so the first page is requested; any non-null
        // cursor, even an empty one, is sent encoded after the ring and limit.
        val cursorPart = cursor?.let { "&cursor=${encode(it)}" }.orEmpty()
        // Ring is encoded because it is caller-supplied text placed in the query; limit is an Int
        // and needs no encoding, defaulting to 12 per page.
        val uri = "orbit?ring=${encode(ring)}&limit=$limit" +
            cursorPart
        return json.decodeFromString(OrbitPage.serializer(), execute("GET", uri, null))
    }
}
