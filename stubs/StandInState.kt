// In-memory state of the stand-in server (see StandInServer.kt): accounts, session tokens, media,
// push devices and the open `live` sockets. Handlers run under its lock; tests may read and seed it.
package com.elnelor.social.stubs

import java.security.SecureRandom
import java.time.Instant
import java.util.Base64
import java.util.UUID
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonPrimitive
import okhttp3.WebSocket

class User(val id: String, var email: String, var username: String, var displayName: String, var password: String, var phone: String?) {
    var bio = ""
    var avatarId: String? = null
    var planetColor = "ocean"
    var emailVerified = false
    val createdAt: String = Instant.now().toString()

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

/** An uploaded file; [kind] is photo, video or audio. */
class StoredMedia(val id: String, val owner: String, val kind: String, val bytes: ByteArray, val width: Int, val height: Int) {
    var state = "ready"
}

class LiveSocket(val userId: String, val token: String, val socket: WebSocket)

class StandInState {
    val users = linkedMapOf<String, User>()          // by id
    val tokens = hashMapOf<String, String>()         // session token -> user id
    val resetRequests = mutableListOf<String>()      // e-mails a password reset was asked for
    val media = hashMapOf<String, StoredMedia>()     // by id
    val uploads = hashMapOf<String, String>()        // "<user id>/<client request id>" -> media id
    val pushDevices = hashMapOf<String, String>()    // installation id -> user id
    var pushEnabled = true
    val live = mutableListOf<LiveSocket>()

    private val random = SecureRandom()

    fun newId(): String = UUID.randomUUID().toString()

    fun userByName(username: String): User? = users.values.firstOrNull { it.username.equals(username, ignoreCase = true) }
    fun userByEmail(email: String): User? = users.values.firstOrNull { it.email.equals(email, ignoreCase = true) }

    /** Adds an account without the checks of auth/register (tests seed users with it). */
    @Synchronized
    fun addUser(email: String, username: String, displayName: String, password: String, phone: String? = null): User =
        User(newId(), email, username, displayName, password, phone).also { users[it.id] = it }

    @Synchronized
    fun signIn(user: User): String =
        Base64.getUrlEncoder().withoutPadding().encodeToString(ByteArray(32).also(random::nextBytes)).also { tokens[it] = user.id }

    /** Revokes the token and closes the sockets opened with it. */
    @Synchronized
    fun signOut(token: String) {
        tokens.remove(token)
        live.filter { it.token == token }.forEach { it.socket.close(1000, "signed_out") }
    }

    @Synchronized
    fun push(userId: String, frame: String): Int = live.filter { it.userId == userId }.count { it.socket.send(frame) }

    @Synchronized
    fun dropLive() {
        live.forEach { it.socket.cancel() }
        live.clear()
    }
}
