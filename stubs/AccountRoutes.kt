// Stand-in server endpoints for accounts and sessions (see StandInServer.kt): auth/register,
// auth/login, auth/logout, auth/password/forgot, me, me/settings and push/status.
package com.elnelor.social.stubs

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

internal val EMAIL = Regex("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")
private val USERNAME = Regex("[a-z][a-z0-9_]{2,29}")

/** The Account object of me, auth replies and account edits. */
fun User.accountJson(): JsonObject = buildJsonObject {
    put("id", id)
    put("username", username)
    put("display_name", displayName)
    put("email", email)
    put("email_verified", emailVerified)
    put("pending_email", pendingEmail)
    put("phone", phone)
    put("bio", bio)
    put("avatar_id", avatarId)
    put("planet_color", planetColor)
    put("is_private", settings.getValue("is_private"))
    put("created_at", createdAt)
}

private fun Call.signedIn(user: User, status: Int = 200) =
    json(buildJsonObject { put("token", state.signIn(user)); put("account", user.accountJson()) }, status)

fun Routes.accountRoutes() {
    on("POST", "auth/register") {
        val body = body()
        val email = body.text("email").orEmpty().trim()
        val username = body.text("username").orEmpty()
        val displayName = body.text("display_name").orEmpty().trim()
        val password = body.text("password").orEmpty()
        when {
            !EMAIL.matches(email) -> fail(400, "invalid_email")
            !USERNAME.matches(username) -> fail(400, "invalid_username")
            displayName.isEmpty() || displayName.length > 50 -> fail(400, "invalid_display_name")
            password.length < 8 -> fail(400, "password_too_short")
            password.length > 128 -> fail(400, "password_too_long")
            state.userByName(username) != null -> fail(409, "username_taken")
            state.userByEmail(email) != null -> fail(409, "email_taken")
        }
        signedIn(state.addUser(email, username, displayName, password, body.text("phone")?.takeIf { it.isNotBlank() }), 201)
    }
    on("POST", "auth/login") {
        val body = body()
        val identifier = body.text("identifier").orEmpty().trim()
        val user = if ('@' in identifier) state.userByEmail(identifier) else state.userByName(identifier)
        if (user == null || user.password != body.text("password")) fail(401, "invalid_credentials")
        signedIn(user)
    }
    on("POST", "auth/logout") {
        me()
        state.signOut(token!!)
        noContent()
    }
    on("POST", "auth/password/forgot") {
        state.resetRequests += body().text("email").orEmpty().trim()
        noContent()
    }
    on("GET", "me") { json(me().accountJson()) }
    on("GET", "me/settings") { json(JsonObject(me().settings)) }
    on("PATCH", "me/settings") {
        val settings = me().settings
        val change = body()
        // Only the user's own choices change here: privacy has me/privacy, the count is the server's.
        for ((key, value) in change) {
            val old = settings[key] as? JsonPrimitive
            val fits = value is JsonPrimitive && old != null &&
                if (old.isString) value.isString else !value.isString && value.content.toBooleanStrictOrNull() != null
            if (!fits || key == "is_private" || key == "pending_follow_requests") fail(400, "invalid_body")
        }
        settings.putAll(change)
        json(JsonObject(settings))
    }
    on("GET", "push/status") {
        val user = me()
        val installation = query("installation_id") ?: fail(400, "invalid_query")
        json(buildJsonObject {
            put("server_enabled", state.pushEnabled)
            put("registered", state.pushDevices[installation] == user.id)
        })
    }
}
