// Stand-in server endpoints for conversations (see StandInServer.kt): the list, open, one conversation,
// preferences, read marks and the unread count; messages (pages, send, edit, delete, hide, reactions,
// search, a shared post's card), chat media uploads and sharing a post; the frames the other member's `live` sockets get.
package com.elnelor.social.stubs

import java.io.ByteArrayInputStream
import java.time.Duration
import java.time.Instant
import javax.imageio.ImageIO
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.longOrNull
import mockwebserver3.MockResponse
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

internal fun StandInState.summary(user: User, conversation: Conversation): JsonObject {
    val peer = users.getValue(conversation.members.first { it != user.id })
    val last = conversation.messages.lastOrNull { user.id !in it.hiddenFor }
    val read = conversation.readSeq[user.id] ?: 0
    val mutedUntil = conversation.mutedUntil[user.id]
    return buildJsonObject {
        put("id", conversation.id)
        put("peer", peer.authorJson())
        put("last_seq", last?.seq ?: 0)
        put("last_message_at", last?.createdAt)
        put("last_message_preview", last?.let { if (it.deleted) "" else it.body })
        put("last_message_from_me", last?.senderId == user.id)
        put("last_message_kind", last?.takeUnless { it.deleted }?.let { message -> message.postId?.let { "post" } ?: message.mediaId?.let { media[it]?.kind } })
        put("pinned", user.id in conversation.pinned)
        put("muted", user.id in conversation.mutedUntil && (mutedUntil == null || Instant.parse(mutedUntil).isAfter(Instant.now())))
        put("muted_until", mutedUntil)
        put("unread", conversation.messages.count { it.senderId != user.id && it.seq > read && !it.deleted && user.id !in it.hiddenFor })
        put("read_seq", read)
        put("peer_read_seq", conversation.readSeq[peer.id] ?: 0)
    }
}

/** Conversations of [user] with a message unread. */
private fun StandInState.unreadConversations(user: User): Int = conversations.values.count { conversation ->
    user.id in conversation.members && conversation.messages.any {
        it.senderId != user.id && it.seq > (conversation.readSeq[user.id] ?: 0) && !it.deleted && user.id !in it.hiddenFor
    }
}

private fun Call.summary(user: User, conversation: Conversation) = state.summary(user, conversation)

private fun StandInState.reactionsJson(message: StoredMessage, viewer: User) = buildJsonArray {
    message.reactions.values.groupingBy { it }.eachCount().forEach { (emoji, count) ->
        add(buildJsonObject {
            put("emoji", emoji)
            put("count", count)
            put("mine", message.reactions[viewer.id] == emoji)
        })
    }
}

/** The message as [viewer] sees it. */
internal fun StandInState.messageJson(message: StoredMessage, conversation: Conversation, viewer: User): JsonObject = buildJsonObject {
    put("id", message.id)
    put("conversation_id", conversation.id)
    put("seq", message.seq)
    put("client_message_id", message.clientMessageId)
    put("body", if (message.deleted) "" else message.body)
    put("created_at", message.createdAt)
    put("from_me", message.senderId == viewer.id)
    if (!message.deleted) {
        message.mediaId?.let { media[it] }?.let { put("media", it.json()) }
        message.postId?.let { id ->
            val post = posts[id]
            put("reference", buildJsonObject {
                put("kind", "post"); put("id", id); put("available", post != null)
                post?.let { put("author", users.getValue(it.authorId).authorJson()); put("excerpt", it.body.take(120)) }
                post?.media?.firstOrNull()?.let { media[it.first] }?.let { put("media", it.json()) }
            })
        }
    }
    message.replyToSeq?.let { seq ->
        put("reply_to_seq", seq)
        conversation.messages.firstOrNull { it.seq == seq }?.let { quoted ->
            put("reply_to", buildJsonObject {
                put("seq", seq)
                put("from_me", quoted.senderId == viewer.id)
                put("excerpt", if (quoted.deleted) "" else quoted.body.take(120))
                put("gone", quoted.deleted)
            })
        }
    }
    put("reactions", reactionsJson(message, viewer))
    put("edited_at", message.editedAt)
    put("deleted", message.deleted)
    put("version", message.version)
    val own = message.senderId == viewer.id && !message.deleted
    put("can_edit", own && message.mediaId == null && message.postId == null)
    put("can_delete_for_everyone", own)
}

/** Tells the other member's sockets: [type] with the message as they see it. */
private fun Call.pushToPeer(user: User, conversation: Conversation, type: String, message: StoredMessage) {
    val peer = state.users.getValue(conversation.members.first { it != user.id })
    state.push(peer.id, buildJsonObject {
        put("type", type)
        put("conversation_id", conversation.id)
        put("message", state.messageJson(message, conversation, peer))
    }.toString())
    if (type == "message") state.push(peer.id, buildJsonObject {
        put("type", "unread")
        put("unread_conversations", state.unreadConversations(peer))
    }.toString())
}

/** The reactions of a message as [user] sees them; the peer's sockets get them as the peer sees them. */
private fun Call.reactionsChanged(user: User, conversation: Conversation, message: StoredMessage): MockResponse {
    val peer = state.users.getValue(conversation.members.first { it != user.id })
    state.push(peer.id, buildJsonObject {
        put("type", "reactions")
        put("conversation_id", conversation.id)
        put("seq", message.seq)
        put("reactions", state.reactionsJson(message, peer))
    }.toString())
    return json(buildJsonObject { put("reactions", state.reactionsJson(message, user)) })
}

/** Adds a message from [user] (once per client message id) and tells the peer. */
internal fun Call.sendMessage(user: User, conversation: Conversation, body: String, clientMessageId: String, mediaId: String?, replyToSeq: Long?, postId: String?): StoredMessage {
    conversation.messages.firstOrNull { it.senderId == user.id && it.clientMessageId == clientMessageId }?.let { return it }
    if (mediaId != null && state.media[mediaId]?.owner != user.id) fail(422, "media_not_found")
    val message = StoredMessage(state.newId(), conversation.messages.size + 1L, user.id, body, clientMessageId)
    message.mediaId = mediaId
    message.replyToSeq = replyToSeq?.takeIf { seq -> conversation.messages.any { it.seq == seq } }
    message.postId = postId
    conversation.messages += message
    conversation.readSeq[user.id] = message.seq
    pushToPeer(user, conversation, "message", message)
    return message
}

/** A live frame from the app: typing is passed on to the conversation's other member. */
internal fun StandInState.liveFrame(userId: String, text: String) {
    val frame = runCatching { Json.parseToJsonElement(text) as JsonObject }.getOrNull() ?: return
    if (frame.text("type") != "typing") return
    val conversation = conversations[frame.text("conversation_id")]?.takeIf { userId in it.members } ?: return
    push(conversation.members.first { it != userId }, buildJsonObject {
        put("type", "typing")
        put("conversation_id", conversation.id)
        put("typing", (frame["typing"] as? JsonPrimitive)?.booleanOrNull == true)
        put("expires_in_ms", 6000)
    }.toString())
}

private fun Call.message(conversation: Conversation, user: User): StoredMessage =
    conversation.messages.firstOrNull { it.seq == path("seq").toLongOrNull() && user.id !in it.hiddenFor } ?: fail(404, "not_found")

/** A chat media upload of [kind]: the raw bytes, once per client request id. */
private fun Call.chatUpload(kind: String): MockResponse {
    val user = me()
    val key = user.id + "/" + path("crid")
    state.uploads[key]?.let { return json(state.media.getValue(it).json()) }
    if (key in state.cancelledUploads) fail(409, "upload_cancelled")
    val bytes = raw()
    if (bytes.isEmpty()) fail(400, "invalid_media")
    val image = if (kind == "photo") runCatching { ImageIO.read(ByteArrayInputStream(bytes)) }.getOrNull() ?: fail(400, "invalid_image") else null
    val media = StoredMedia(state.newId(), user.id, kind, bytes, image?.width ?: 0, image?.height ?: 0)
    state.media[media.id] = media
    state.uploads[key] = media.id
    return json(media.json())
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
        val range = conversation.messages.filter { it.seq in (after + 1) until before && user.id !in it.hiddenFor }
        json(buildJsonObject {
            putJsonArray("items") { range.takeLast(PAGE).forEach { add(state.messageJson(it, conversation, user)) } }
            put("has_more", range.size > PAGE)
            put("last_seq", conversation.messages.lastOrNull()?.seq ?: 0)
            put("read_seq", conversation.readSeq[user.id] ?: 0)
            put("peer_read_seq", conversation.readSeq.filterKeys { it != user.id }.values.firstOrNull() ?: 0)
        })
    }
    on("POST", "conversations") {
        val user = me()
        val peer = state.userByName(body().text("username").orEmpty()) ?: fail(404, "not_found")
        if (peer.id == user.id) fail(422, "message_not_allowed")
        if (!state.allows(peer, "message_permission", user)) fail(403, "message_not_allowed")
        json(summary(user, state.conversation(user, peer)))
    }
    // Pinned first, then the latest message first; the cursor is the offset of the next page.
    on("GET", "conversations") {
        val user = me()
        val all = state.conversations.values.filter { user.id in it.members && it.messages.any { m -> user.id !in m.hiddenFor } || user.id in it.members && it.messages.isEmpty() }
            .sortedWith(compareByDescending<Conversation> { user.id in it.pinned }.thenByDescending { it.messages.lastOrNull()?.createdAt.orEmpty() })
        json(page(all, PAGE, extra = { put("unread_conversations", state.unreadConversations(user)) }) { summary(user, it) })
    }
    on("GET", "conversations/unread-count") {
        json(buildJsonObject { put("unread_conversations", state.unreadConversations(me())) })
    }
    // mute: "8h", "week", "forever" or "off".
    on("PUT", "conversations/{id}/preferences") {
        val (user, conversation) = membership()
        val body = body()
        (body["pinned"] as? JsonPrimitive)?.booleanOrNull?.let { if (it) conversation.pinned += user.id else conversation.pinned -= user.id }
        when (body.text("mute")) {
            null -> Unit
            "off" -> conversation.mutedUntil.remove(user.id)
            "8h" -> conversation.mutedUntil[user.id] = Instant.now().plus(Duration.ofHours(8)).toString()
            "week" -> conversation.mutedUntil[user.id] = Instant.now().plus(Duration.ofDays(7)).toString()
            "forever" -> conversation.mutedUntil[user.id] = null
            else -> fail(400, "invalid_mute")
        }
        json(summary(user, conversation))
    }
    // Read marks only move forward; the peer's sockets learn the new mark, the reader's own the unread count.
    on("POST", "conversations/{id}/read") {
        val (user, conversation) = membership()
        val seq = (body()["seq"] as? JsonPrimitive)?.longOrNull ?: fail(400, "invalid_body")
        val read = maxOf(conversation.readSeq[user.id] ?: 0, seq.coerceAtMost(conversation.messages.size.toLong()))
        conversation.readSeq[user.id] = read
        val unread = state.unreadConversations(user)
        state.push(conversation.members.first { it != user.id }, buildJsonObject {
            put("type", "read"); put("conversation_id", conversation.id); put("seq", read)
        }.toString())
        state.push(user.id, buildJsonObject {
            put("type", "unread"); put("unread_conversations", unread); put("conversation_id", conversation.id); put("read_seq", read)
        }.toString())
        json(buildJsonObject { put("read_seq", read); put("unread_conversations", unread) })
    }
    on("POST", "conversations/{id}/messages") {
        val (user, conversation) = membership()
        val body = body()
        val text = body.text("body").orEmpty().trim()
        val mediaId = body.text("media_id")
        if (text.isEmpty() && mediaId == null) fail(422, "message_empty")
        if (text.codePointCount(0, text.length) > 2000) fail(422, "message_too_long")
        val clientId = body.text("client_message_id") ?: fail(400, "invalid_body")
        val reply = (body["reply_to_seq"] as? JsonPrimitive)?.longOrNull
        if (!state.allows(state.users.getValue(conversation.members.first { it != user.id }), "message_permission", user)) fail(403, "message_not_allowed")
        json(state.messageJson(sendMessage(user, conversation, text, clientId, mediaId, reply, null), conversation, user))
    }
    // Only the sender edits, text messages only, against the version they saw.
    on("PATCH", "conversations/{id}/messages/{seq}") {
        val (user, conversation) = membership()
        val message = message(conversation, user)
        if (message.senderId != user.id || message.deleted || message.mediaId != null || message.postId != null) fail(403, "forbidden")
        val body = body()
        if ((body["version"] as? JsonPrimitive)?.longOrNull != message.version.toLong()) fail(409, "edit_conflict")
        val text = body.text("body").orEmpty().trim()
        if (text.isEmpty()) fail(422, "message_empty")
        message.body = text
        message.version++
        message.editedAt = Instant.now().toString()
        pushToPeer(user, conversation, "message_changed", message)
        json(state.messageJson(message, conversation, user))
    }
    // scope=everyone: the sender erases it for both; scope=me: hidden from this member only.
    on("DELETE", "conversations/{id}/messages/{seq}") {
        val (user, conversation) = membership()
        val message = message(conversation, user)
        if (query("scope") == "everyone") {
            if (message.senderId != user.id) fail(403, "forbidden")
            if (!message.deleted) {
                message.deleted = true
                message.version++
                message.reactions.clear()
                pushToPeer(user, conversation, "message_changed", message)
            }
            json(state.messageJson(message, conversation, user))
        } else {
            message.hiddenFor += user.id
            noContent()
        }
    }
    on("PUT", "conversations/{id}/messages/{seq}/reaction") {
        val (user, conversation) = membership()
        val message = message(conversation, user)
        if (message.deleted) fail(404, "not_found")
        message.reactions[user.id] = body().text("emoji")?.takeIf { it.isNotBlank() } ?: fail(400, "invalid_body")
        reactionsChanged(user, conversation, message)
    }
    on("DELETE", "conversations/{id}/messages/{seq}/reaction") {
        val (user, conversation) = membership()
        val message = message(conversation, user)
        message.reactions.remove(user.id)
        reactionsChanged(user, conversation, message)
    }
    // The shared post's card as the message carries it, computed again.
    on("GET", "conversations/{id}/messages/{seq}/reference") {
        val (user, conversation) = membership()
        json(state.messageJson(message(conversation, user), conversation, user)["reference"] as? JsonObject ?: fail(404, "not_found"))
    }
    on("GET", "conversations/{id}/messages/{seq}/reactions") {
        val (user, conversation) = membership()
        val message = message(conversation, user)
        json(buildJsonObject {
            putJsonArray("items") {
                message.reactions.forEach { (id, emoji) ->
                    add(buildJsonObject { put("emoji", emoji); put("user", state.users.getValue(id).authorJson()); put("is_me", id == user.id) })
                }
            }
        })
    }
    // Newest first, 20 a page, before before_seq; the match is case-insensitive.
    on("GET", "conversations/{id}/search") {
        val (user, conversation) = membership()
        val q = query("q").orEmpty().trim()
        if (q.isEmpty()) fail(400, "invalid_query")
        val before = query("before_seq")?.toLongOrNull() ?: Long.MAX_VALUE
        val hits = conversation.messages.filter {
            it.seq < before && !it.deleted && user.id !in it.hiddenFor && it.body.contains(q, ignoreCase = true)
        }.asReversed()
        json(buildJsonObject {
            putJsonArray("items") {
                hits.take(20).forEach {
                    add(buildJsonObject {
                        put("seq", it.seq)
                        put("from_me", it.senderId == user.id)
                        put("sender", state.users.getValue(it.senderId).displayName)
                        put("created_at", it.createdAt)
                        put("excerpt", it.body.take(120))
                    })
                }
            }
            put("has_more", hits.size > 20)
        })
    }
    on("PUT", "media/message-photos/{crid}") { chatUpload("photo") }
    on("PUT", "media/voice/{crid}") { chatUpload("audio") }
    on("PUT", "media/videos/chat/{crid}") { chatUpload("video") }
    // One message per chosen conversation, each result on its own; a repeated request sends nothing twice.
    on("POST", "posts/{id}/share") {
        val user = me()
        val body = body()
        val request = body.text("client_request_id") ?: fail(400, "invalid_body")
        val ids = (body["conversation_ids"] as? JsonArray)?.mapNotNull { (it as? JsonPrimitive)?.content } ?: fail(400, "invalid_body")
        if (ids.isEmpty() || ids.size > 5) fail(422, "invalid_targets")
        val text = body.text("body").orEmpty().trim()
        json(buildJsonArray {
            ids.forEach { id ->
                val conversation = state.conversations[id]?.takeIf { user.id in it.members }
                add(buildJsonObject {
                    put("conversation_id", id)
                    if (conversation == null) put("error", "not_found")
                    else put("message", state.messageJson(sendMessage(user, conversation, text, "$request/$id", null, null, path("id")), conversation, user))
                })
            }
        })
    }
}
