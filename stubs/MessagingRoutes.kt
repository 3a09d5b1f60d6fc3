// Stand-in server endpoints for conversations (see StandInServer.kt): conversations/{id} and
// conversations/{id}/messages (the latest page, or before_seq / after_seq).
package com.elnelor.social.stubs

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray

/** The PostAuthor object that names a user in conversations, calls and notifications. */
fun User.authorJson(): JsonObject = buildJsonObject {
    put("username", username)
    put("display_name", displayName)
    put("avatar_id", avatarId)
}

/** The signed-in member and the conversation in the path; 404 for others. */
private fun Call.membership(): Pair<User, Conversation> {
    val user = me()
    return user to (state.conversations[path("id")]?.takeIf { user.id in it.members } ?: fail(404, "not_found"))
}

private fun Call.summary(user: User, conversation: Conversation): JsonObject {
    val peer = state.users.getValue(conversation.members.first { it != user.id })
    val last = conversation.messages.lastOrNull()
    val read = conversation.readSeq[user.id] ?: 0
    return buildJsonObject {
        put("id", conversation.id)
        put("peer", peer.authorJson())
        put("last_seq", last?.seq ?: 0)
        put("last_message_at", last?.createdAt)
        put("last_message_preview", last?.body)
        put("last_message_from_me", last?.senderId == user.id)
        put("unread", conversation.messages.count { it.senderId != user.id && it.seq > read })
        put("read_seq", read)
        put("peer_read_seq", conversation.readSeq[peer.id] ?: 0)
    }
}

private fun StoredMessage.json(conversation: Conversation, viewer: User): JsonObject = buildJsonObject {
    put("id", id)
    put("conversation_id", conversation.id)
    put("seq", seq)
    put("client_message_id", clientMessageId)
    put("body", body)
    put("created_at", createdAt)
    put("from_me", senderId == viewer.id)
}

private const val PAGE = 50

fun Routes.messagingRoutes() {
    on("GET", "conversations/{id}") {
        val (user, conversation) = membership()
        json(summary(user, conversation))
    }
    // Oldest first; the page holds the newest PAGE messages of the range.
    on("GET", "conversations/{id}/messages") {
        val (user, conversation) = membership()
        val before = query("before_seq")?.toLongOrNull() ?: Long.MAX_VALUE
        val after = query("after_seq")?.toLongOrNull() ?: 0
        val range = conversation.messages.filter { it.seq in (after + 1) until before }
        json(buildJsonObject {
            putJsonArray("items") { range.takeLast(PAGE).forEach { add(it.json(conversation, user)) } }
            put("has_more", range.size > PAGE)
            put("last_seq", conversation.messages.lastOrNull()?.seq ?: 0)
            put("read_seq", conversation.readSeq[user.id] ?: 0)
            put("peer_read_seq", conversation.readSeq.filterKeys { it != user.id }.values.firstOrNull() ?: 0)
        })
    }
}
