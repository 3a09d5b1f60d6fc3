// Stand-in server endpoints of the settings pages (see StandInServer.kt): email change and
// verification, phone, password, account deletion, sessions, privacy, blocks.
package com.elnelor.social.stubs

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

private val PHONE = Regex("\\+[1-9][0-9]{7,14}")

private fun checkPassword(user: User, password: String?) {
    if (password != user.password) fail(403, "wrong_password")
}

private fun User.summaryJson(): JsonObject = buildJsonObject { put("username", username); put("display_name", displayName) }

private fun JsonObject.flag(key: String): Boolean? = (this[key] as? JsonPrimitive)?.takeIf { !it.isString }?.booleanOrNull

private fun Call.other(): User = state.userByName(path("username")) ?: fail(404, "not_found")

fun Routes.settingsRoutes() {
    on("POST", "auth/email/verification") {
        state.verificationRequests += me().email
        noContent()
    }
    on("POST", "me/email") {
        val user = me()
        val body = body()
        checkPassword(user, body.text("password"))
        val email = body.text("email").orEmpty().trim()
        when {
            !EMAIL.matches(email) -> fail(400, "invalid_email")
            email.equals(user.email, ignoreCase = true) -> fail(409, "email_unchanged")
            state.userByEmail(email) != null -> fail(409, "email_taken")
        }
        user.pendingEmail = email
        noContent()
    }
    on("DELETE", "me/email") {
        me().pendingEmail = null
        noContent()
    }
    on("PUT", "me/phone") {
        val user = me()
        val body = body()
        // Replacing or removing a number takes the password; adding the first one doesn't.
        if (user.phone != null) checkPassword(user, body.text("password"))
        val phone = body.text("phone").orEmpty()
        if (phone.isNotEmpty() && !PHONE.matches(phone)) fail(400, "invalid_phone")
        user.phone = phone.ifEmpty { null }
        json(user.accountJson())
    }
    on("POST", "me/password") {
        val user = me()
        val body = body()
        checkPassword(user, body.text("current_password"))
        val next = body.text("new_password").orEmpty()
        if (next.length < 8) fail(400, "password_too_short")
        if (next.length > 128) fail(400, "password_too_long")
        user.password = next
        // The other devices signed in with the old password are signed out.
        state.tokens.filter { it.value == user.id && it.key != token }.keys.forEach(state::signOut)
        noContent()
    }
    on("POST", "me/delete") {
        val user = me()
        val body = body()
        checkPassword(user, body.text("password"))
        if (body.flag("confirm_mail_deletion") != true) fail(400, "mail_deletion_unconfirmed")
        state.tokens.filterValues { it == user.id }.keys.forEach(state::signOut)
        state.users.remove(user.id)
        state.follows.removeAll { user.id in it.toList() }
        state.followRequests.removeAll { user.id in it.toList() }
        state.users.values.forEach { it.blocked -= user.id }
        noContent()
    }
    on("GET", "me/sessions") {
        val user = me()
        json(JsonArray(state.sessions.filterValues { it.userId == user.id }.map { (key, session) ->
            buildJsonObject { put("id", session.id); put("current", key == token); put("created_at", session.createdAt) }
        }))
    }
    on("DELETE", "me/sessions/{id}") {
        val user = me()
        val key = state.sessions.entries.firstOrNull { it.value.id == path("id") && it.value.userId == user.id }?.key
            ?: fail(404, "not_found")
        state.signOut(key)
        noContent()
    }
    on("POST", "me/sessions/revoke-others") {
        val user = me()
        checkPassword(user, body().text("password"))
        val others = state.tokens.filter { it.value == user.id && it.key != token }.keys
        others.forEach(state::signOut)
        json(buildJsonObject { put("revoked", others.size) })
    }
    on("PUT", "me/privacy") {
        val user = me()
        val body = body()
        val private = body.flag("is_private") ?: fail(400, "invalid_body")
        // Going public lets the pending requests in, which the user must have agreed to.
        val pending = state.followRequests.filter { it.second == user.id }.mapNotNull { state.users[it.first] }
        if (!private && pending.isNotEmpty()) {
            if (body.flag("accept_pending") != true) fail(409, "pending_requests_need_confirmation")
            pending.forEach { state.answerFollowRequest(it, user, accept = true) }
        }
        user.settings["is_private"] = JsonPrimitive(private)
        json(JsonObject(user.settings))
    }
    on("GET", "me/blocks") {
        val user = me()
        json(JsonArray(user.blocked.mapNotNull { state.users[it]?.summaryJson() }))
    }
    on("DELETE", "users/{username}/block") {
        me().blocked -= other().id
        noContent()
    }
}
