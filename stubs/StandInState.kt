// In-memory state of the stand-in server (see StandInServer.kt): accounts, session tokens, blocks, media,
// push devices, conversations, notifications, calls, mailboxes, the open `live` sockets, posts, comments,
// follows and reports. Handlers run under its lock; tests may read and seed it.
package com.elnelor.social.stubs

import java.security.SecureRandom
import java.time.Instant
import java.util.Base64
import java.util.UUID
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import okhttp3.WebSocket

class User(val id: String, var email: String, var username: String, var displayName: String, var password: String, var phone: String?) {
    var bio = ""
    var avatarId: String? = null
    var planetColor = "ocean"
    var emailVerified = false
    var pendingEmail: String? = null                // an email change waiting for its link
    val createdAt: String = Instant.now().toString()
    val blocked = linkedSetOf<String>()             // ids this user blocked

    /** The me/settings object, key by key. */
    val settings: MutableMap<String, JsonElement> = linkedMapOf(
        "is_private" to JsonPrimitive(false),
        "message_permission" to JsonPrimitive("everyone"),
        "call_permission" to JsonPrimitive("everyone"),
        "mention_permission" to JsonPrimitive("everyone"),
        "notify_follow" to JsonPrimitive(true),
        "notify_like" to JsonPrimitive(true),
        "notify_comment" to JsonPrimitive(true),
        "notify_message" to JsonPrimitive(true),
        "notify_call" to JsonPrimitive(true),
        "notify_email" to JsonPrimitive(true),
        "notify_mention" to JsonPrimitive(true),
        "pending_follow_requests" to JsonPrimitive(0),
    )
}

/** The session a token stands for (me/sessions lists them). */
class StoredSession(val id: String, val userId: String) {
    val createdAt: String = Instant.now().toString()
}

/** An uploaded file; [kind] is photo, video or audio. */
class StoredMedia(val id: String, val owner: String, val kind: String, val bytes: ByteArray, val width: Int, val height: Int) {
    var state = "ready"
}

/** A chat message; [seq] counts up from 1 in its conversation. */
class StoredMessage(val id: String, val seq: Long, val senderId: String, var body: String, val clientMessageId: String) {
    val createdAt: String = Instant.now().toString()
    var mediaId: String? = null
    var replyToSeq: Long? = null
    var postId: String? = null                       // a shared post's id
    var editedAt: String? = null
    var version = 0
    var deleted = false                              // deleted for everyone
    val hiddenFor = mutableSetOf<String>()           // user ids that deleted it for themselves
    val reactions = linkedMapOf<String, String>()    // user id -> emoji
}

/** A one-to-one conversation; [readSeq] holds how far each member has read. */
class Conversation(val id: String, val members: List<String>) {
    val messages = mutableListOf<StoredMessage>()
    val readSeq = hashMapOf<String, Long>()
    val pinned = mutableSetOf<String>()              // user ids that pinned it
    val mutedUntil = hashMapOf<String, String?>()   // user id -> end of the mute, null for always
}

/** An in-app notification for [ownerId]; [kind] is its wire name (like, follow, mention, ...). */
class StoredNotification(val id: String, val ownerId: String, val kind: String, val actorId: String?) {
    var read = false
    var postId: String? = null
    var commentId: String? = null
}

/** A call from [callerId] to [calleeId]: inviting, ringing, accepted, connected, then ended; [version] grows with each change. */
class StoredCall(val id: String, val callerId: String, val calleeId: String, val video: Boolean) {
    var state = "inviting"
    var answered = false
    var endReason: String? = null
    var version = 1L
    val signals = mutableListOf<Pair<String, JsonObject>>()   // (sender id, signal {seq, kind, payload}), seq from 1
}

/** A post; [media] pairs each attached media id with its description; [likes] holds user ids. */
class StoredPost(val id: String, val authorId: String, val body: String, val visibility: String, val media: List<Pair<String, String>>, val clientRequestId: String?) {
    val createdAt: String = Instant.now().toString()
    val likes = linkedSetOf<String>()
}

class StoredComment(val id: String, val postId: String, val authorId: String, val body: String, val clientRequestId: String) {
    val createdAt: String = Instant.now().toString()
}

/** A report; [target] is "post:<id>", "comment:<id>", "user:<name>" or "stream:<id>". */
class StoredStory(val id: String, val authorId: String, val clientRequestId: String) {
    var mediaId: String? = null
    var caption: String? = null
    var publishedAt: String? = null
    val viewers = linkedSetOf<String>()              // user ids, first view first
}

class StoredReport(val reporterId: String, val target: String, val reason: String, val details: String?)

/** A mail as a folder holds it; [uid] is given by the folder. A draft keeps its compose part in [draft]. */
class StoredMail(val from: String, val to: List<String>, val cc: List<String>, val subject: String, val text: String, val html: String = "",
                 val attachments: List<Pair<String, ByteArray>> = emptyList(), val references: String = "") {
    var uid = 0L
    var seen = false
    var bcc = emptyList<String>()
    var draft: JsonObject? = null
    val date: String = Instant.now().toString()
    val messageId = "<${UUID.randomUUID()}@elnelor.com>"
}

/** A mail folder: uids grow from 1 within one [validity]. */
class MailFolder {
    var validity = 1L
    var uidNext = 1L
    val mails = mutableListOf<StoredMail>()
    fun put(mail: StoredMail) { mail.uid = uidNext++; mails += mail }
}

/** A user's mailbox: the folders by name, the blocked sender addresses, the send keys already sent (-> Sent uid). */
class Mailbox {
    val folders = listOf("INBOX", "Junk", "Trash", "Sent", "Drafts").associateWith { MailFolder() }
    val blocked = linkedSetOf<String>()
    val sent = hashMapOf<String, Long>()
}

class LiveSocket(val userId: String, val token: String, val socket: WebSocket)

/** A live stream; [state] is "live" or "ended". */
class StoredStream(val id: String, val broadcasterId: String, val title: String, var state: String = "live", val liveAt: String = Instant.now().toString()) {
    val messages = mutableListOf<StreamMsg>()   // by seq
    val removed = mutableListOf<String>()       // removed message ids
    val muted = hashSetOf<String>(); val kicked = hashSetOf<String>()   // user ids the broadcaster muted / removed
}
class StreamMsg(val id: String, val seq: Long, val authorId: String, val body: String, val clientId: String)
/** A broadcast's create request, the session token that runs it, its heartbeats and how it ended (POST streams...). */
class Broadcast(val requestId: String, var session: String) { var heartbeats = 0; var endReason: String? = null; var published = false; var muteFrame: String? = null }
/** A media-room token issued for [streamId] (create, resume, watch); [socket] once its room is joined (LiveKitStandIn.kt). */
class RoomGrant(val streamId: String, val userId: String, val publisher: Boolean) { var socket: WebSocket? = null }

/** A wallet transaction of [userId] ("grant", "gift"...), and, for a gift, what the receiver got. */
class WalletTx(val id: String, val userId: String, val kind: String, val delta: Long, val balanceAfter: Long, val giftCode: String? = null, val quantity: Int? = null, val createdAt: String = Instant.now().toString())
class GiftTx(val id: String, val streamId: String, val seq: Long, val receiverId: String, val senderId: String, val giftCode: String, val giftName: String, val quantity: Int, val coins: Long)
/** A gift of the catalog; its price is at [priceVersion]. */
class CatalogGift(val code: String, val name: String, val price: Long, val priceVersion: Int = 1)

class StandInState {
    val users = linkedMapOf<String, User>()          // by id
    val tokens = hashMapOf<String, String>()         // session token -> user id
    val sessions = linkedMapOf<String, StoredSession>() // session token -> its session
    val resetRequests = mutableListOf<String>()      // e-mails a password reset was asked for
    val verificationRequests = mutableListOf<String>() // e-mails a verification link was sent to
    val media = hashMapOf<String, StoredMedia>()     // by id
    val uploads = hashMapOf<String, String>()        // "<user id>/<client request id>" -> media id
    val cancelledUploads = hashSetOf<String>()       // the same keys, once cancelled: a late chat upload is refused
    val pushDevices = hashMapOf<String, String>()    // installation id -> user id
    val pushRegistrations = hashMapOf<String, String>() // installation id -> registration id
    val pushReceipts = mutableListOf<JsonObject>()   // push/receipts bodies, in arrival order
    var pushEnabled = true
    val conversations = linkedMapOf<String, Conversation>()     // by id
    val notifications = linkedMapOf<String, StoredNotification>() // by id
    val calls = hashMapOf<String, StoredCall>()                  // by id
    val followRequests = linkedSetOf<Pair<String, String>>()     // (requester id, target id), oldest first
    val follows = linkedSetOf<Pair<String, String>>()            // (follower id, followee id)
    val live = mutableListOf<LiveSocket>()
    val posts = linkedMapOf<String, StoredPost>()                // by id, oldest first
    val comments = linkedMapOf<String, StoredComment>()          // by id, oldest first
    val hiddenPosts = hashSetOf<Pair<String, String>>()          // user id to post hidden from their discover
    val reports = mutableListOf<StoredReport>()
    val stories = linkedMapOf<String, StoredStory>()             // by id, oldest first
    val mailboxes = hashMapOf<String, Mailbox>()                 // by user id
    val streams = linkedMapOf<String, StoredStream>()            // by id, oldest first
    val balances = hashMapOf<String, Long>()                     // coins by user id
    val walletTxs = mutableListOf<WalletTx>()                    // oldest first
    val giftTxs = mutableListOf<GiftTx>()                        // oldest first
    val giftCatalog = mutableListOf(CatalogGift("heart", "Heart", 10), CatalogGift("star", "Star", 50), CatalogGift("crown", "Crown", 200))
    val giftReceipts = hashMapOf<String, JsonObject>()           // "<sender id>/<idempotency key>" -> its receipt
    val broadcasts = hashMapOf<String, Broadcast>()              // by stream id
    val roomGrants = hashMapOf<String, RoomGrant>()              // media-room token -> its grant

    /** Adds [coins] to the user's balance as a "grant" transaction. */
    @Synchronized
    fun grant(user: User, coins: Long) {
        val after = (balances[user.id] ?: 0) + coins
        balances[user.id] = after
        walletTxs += WalletTx(newId(), user.id, "grant", coins, after)
    }

    @Synchronized
    fun mailbox(user: User): Mailbox = mailboxes.getOrPut(user.id) { Mailbox() }

    private val random = SecureRandom()

    fun newId(): String = UUID.randomUUID().toString()

    fun userByName(username: String): User? = users.values.firstOrNull { it.username.equals(username, ignoreCase = true) }
    fun userByEmail(email: String): User? = users.values.firstOrNull { it.email.equals(email, ignoreCase = true) }

    /** Adds an account without the checks of auth/register (tests seed users with it). */
    @Synchronized
    fun addUser(email: String, username: String, displayName: String, password: String, phone: String? = null): User =
        User(newId(), email, username, displayName, password, phone).also { users[it.id] = it }

    /** The conversation of two users, opened on first use. */
    @Synchronized
    fun conversation(a: User, b: User): Conversation =
        conversations.values.firstOrNull { it.members.toSet() == setOf(a.id, b.id) }
            ?: Conversation(newId(), listOf(a.id, b.id)).also { conversations[it.id] = it }

    /** Adds a message from [sender]; the sender has read their own message. */
    @Synchronized
    fun send(conversation: Conversation, sender: User, body: String): StoredMessage =
        StoredMessage(newId(), conversation.messages.size + 1L, sender.id, body, newId()).also {
            conversation.messages += it
            conversation.readSeq[sender.id] = it.seq
        }

    @Synchronized
    fun notify(owner: User, kind: String, actor: User?): StoredNotification =
        StoredNotification(newId(), owner.id, kind, actor?.id).also { notifications[it.id] = it }

    /** A pending follow request from [requester] to [target], with its follow_request notification. */
    @Synchronized
    fun requestFollow(requester: User, target: User) {
        if (followRequests.add(requester.id to target.id)) notify(target, "follow_request", requester)
        followRequestsChanged(target)
    }

    /** Approves or rejects a pending request; false when there is none. */
    @Synchronized
    fun answerFollowRequest(requester: User, target: User, accept: Boolean): Boolean {
        if (!followRequests.remove(requester.id to target.id)) return false
        if (accept) {
            follows += requester.id to target.id
            notify(requester, "follow_accept", target)
        }
        followRequestsChanged(target)
        return true
    }

    /** The target's pending count, and a follow_requests frame to its live sockets. */
    private fun followRequestsChanged(target: User) {
        target.settings["pending_follow_requests"] = JsonPrimitive(followRequests.count { it.second == target.id })
        push(target.id, """{"type":"follow_requests"}""")
    }

    @Synchronized
    fun addPost(author: User, body: String, visibility: String = "public", media: List<Pair<String, String>> = emptyList(), clientRequestId: String? = null): StoredPost =
        StoredPost(newId(), author.id, body, visibility, media, clientRequestId).also { posts[it.id] = it }

    @Synchronized
    fun startCall(caller: User, callee: User, video: Boolean): StoredCall =
        StoredCall(newId(), caller.id, callee.id, video).also { calls[it.id] = it; callChanged(it) }

    @Synchronized
    fun endCall(call: StoredCall, reason: String) {
        call.state = "ended"
        call.endReason = reason
        call.version++
        callChanged(call)
    }

    /** Moves the call to [state] with a new version and tells both sides. */
    @Synchronized
    fun moveCall(call: StoredCall, state: String) {
        call.state = state
        call.version++
        callChanged(call)
    }

    /** A `call` frame to each participant's live sockets, the call as that participant sees it. */
    private fun callChanged(call: StoredCall) = listOf(call.callerId, call.calleeId).forEach { id ->
        push(id, buildJsonObject { put("type", "call"); put("call", callJson(call, users.getValue(id))) }.toString())
    }

    fun isPrivate(user: User): Boolean = (user.settings["is_private"] as JsonPrimitive).content == "true"
    /** Whether [user]'s [permission] setting (message_permission, mention_permission) lets [other] in: everyone, those [user] follows, or nobody. */
    fun allows(user: User, permission: String, other: User): Boolean = when ((user.settings[permission] as? JsonPrimitive)?.content) {
        "nobody" -> false
        "following" -> (user.id to other.id) in follows
        else -> true
    }
    fun blockedEitherWay(a: User, b: User): Boolean = b.id in a.blocked || a.id in b.blocked

    @Synchronized
    fun signIn(user: User): String =
        Base64.getUrlEncoder().withoutPadding().encodeToString(ByteArray(32).also(random::nextBytes)).also {
            tokens[it] = user.id
            sessions[it] = StoredSession(newId(), user.id)
        }

    /** Revokes the token and closes the sockets opened with it. */
    @Synchronized
    fun signOut(token: String) {
        tokens.remove(token)
        sessions.remove(token)
        live.filter { it.token == token }.forEach { it.socket.close(1000, "signed_out") }
    }

    @Synchronized
    fun push(userId: String, frame: String): Int = live.filter { it.userId == userId }.count { it.socket.send(frame) }

    @Synchronized
    fun dropLive() {
        live.forEach { it.socket.close(1001, "server_stopped") }
        live.clear()
    }
}
