package com.elnelor.social.data

import kotlinx.coroutines.CoroutineScope
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

@Serializable
private class CreateCommentBody(val content: String, val clientRequestId: String)

@Serializable
private class ReadAllBody(val upTo: String?)

class ApiClient(
    private val http: HttpClient,
    private val baseUrl: String,
    private val api: String,
    private val tokenStore: TokenStore,
    private val scope: CoroutineScope,
    private val json: Json,
) {
    /**
     * The PUT carries an empty body while unlike sends none; both return the updated Post parsed
     * from the response.
     */
    suspend fun like(id: String): Post =
        json.decodeFromString(Post.serializer(), execute("PUT", "posts/${encode(id)}/like", ""))

    suspend fun unlike(id: String): Post =
        json.decodeFromString(Post.serializer(), execute("DELETE", "posts/${encode(id)}/like", null))

    suspend fun comments(postId: String, cursor: String?): CommentPage =
        json.decodeFromString(
            CommentPage.serializer(),
            execute("GET", "posts/${encode(postId)}/comments${cursorQuery(cursor)}", null),
        )

    /**
     * clientRequestId travels in the body beside the content, so a retried POST can carry the same
     * id as the first attempt.
     */
    suspend fun createComment(postId: String, content: String, clientRequestId: String): Comment =
        json.decodeFromString(
            Comment.serializer(),
            execute(
                "POST",
                "posts/${encode(postId)}/comments",
                json.encodeToString(CreateCommentBody.serializer(), CreateCommentBody(content, clientRequestId)),
            ),
        )

    /**
     * Uses sendUnit, so no response body is parsed.
     */
    suspend fun deleteComment(id: String) =
        sendUnit("DELETE", "comments/${encode(id)}", null)

    suspend fun comment(id: String): Comment =
        json.decodeFromString(Comment.serializer(), execute("GET", "comments/${encode(id)}", null))

    suspend fun notifications(cursor: String?): NotificationPage =
        json.decodeFromString(
            NotificationPage.serializer(),
            execute("GET", "notifications${cursorQuery(cursor)}", null),
        )

    suspend fun unreadNotifications(): UnreadCount =
        json.decodeFromString(UnreadCount.serializer(), execute("GET", "notifications/unread-count", null))

    /**
     * An empty JSON object is sent as the body; the reply is the unread count after the change.
     */
    suspend fun readNotification(id: String): UnreadCount =
        json.decodeFromString(
            UnreadCount.serializer(),
            execute("POST", "notifications/${encode(id)}/read", "{}"),
        )

    /**
     * A null upTo is still sent, as a body object whose upTo field is null or omitted depending on
     * the Json settings, rather than as a missing body.
     */
    suspend fun readAllNotifications(upTo: String?): UnreadCount =
        json.decodeFromString(
            UnreadCount.serializer(),
            execute("POST", "notifications/read-all", json.encodeToString(ReadAllBody.serializer(), ReadAllBody(upTo))),
        )

}
