package com.elnelor.social.data

import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json

/*
 * This file is an excerpt of the ApiClient class. It holds the account, follow, follow-request,
 * session and notification calls, which serialise a request body or decode a response with json.
 * Members used here but declared in other parts of the class:
 *
 *   private fun encode(value: String): String
 *   private fun cursorQuery(cursor: String?): String
 *   private suspend fun sendUnit(method: String, path: String, s: String?)
 *   private suspend fun execute(method: String, path: String, s: String?): String
 */
class ApiClient {
    /**
     * Unknown response keys are skipped rather than failing decode; null properties are left out
     * of request bodies, while non-null defaults are still written.
     */
    private val json = Json {
        ignoreUnknownKeys = true
        explicitNulls = false
        encodeDefaults = true
    }

    /**
     * A null password is dropped from the body instead of being sent as null, because
     * explicitNulls is off.
     */
    suspend fun setPhone(phone: String, password: String?): Account {
        val body = json.encodeToString(PhoneBody.serializer(), PhoneBody(phone, password))
        return json.decodeFromString(Account.serializer(), execute("PUT", "me/phone", body))
    }

    suspend fun setPrivacy(isPrivate: Boolean, acceptPending: Boolean): AccountSettings {
        val body = json.encodeToString(
            PrivacyBody.serializer(),
            PrivacyBody(isPrivate, acceptPending),
        )
        return json.decodeFromString(AccountSettings.serializer(), execute("PUT", "me/privacy", body))
    }

    /**
     * cursorQuery turns the cursor into the query suffix; a null cursor asks for the first page.
     */
    suspend fun followRequests(cursor: String?): FollowRequestPage =
        json.decodeFromString(FollowRequestPage.serializer(), execute("GET", "me/follow-requests${cursorQuery(cursor)}", null))

    suspend fun answerFollowRequest(username: String, accept: Boolean) {
        // The body is "{}" rather than null, so this POST always carries an empty JSON object.
        sendUnit("POST", "me/follow-requests/${encode(username)}/${if (accept) "accept" else "reject"}", "{}")
    }

    suspend fun removeFollower(username: String) {
        // The username is passed through encode before it becomes a path segment, as with every
        // identifier in these paths.
        sendUnit("DELETE", "me/followers/${encode(username)}", null)
    }

    /**
     * The response must be a bare JSON array, not an object wrapping one.
     */
    suspend fun sessions(): List<SessionInfo> =
        json.decodeFromString(ListSerializer(SessionInfo.serializer()), execute("GET", "me/sessions", null))

    suspend fun revokeSession(id: String) {
        sendUnit("DELETE", "me/sessions/${encode(id)}", null)
    }

    /**
     * The password goes in a JSON body rather than the URL, and the response reports how many
     * sessions were revoked.
     */
    suspend fun revokeOtherSessions(password: String?): RevokedCount {
        val body = json.encodeToString(PasswordBody.serializer(), PasswordBody(password))
        return json.decodeFromString(RevokedCount.serializer(), execute("POST", "me/sessions/revoke-others", body))
    }

    suspend fun changePassword(current: String, newPassword: String) {
        val body = json.encodeToString(
            PasswordChangeBody.serializer(),
            PasswordChangeBody(current, newPassword),
        )
        sendUnit("POST", "me/password", body)
    }

    suspend fun requestEmailChange(email: String, password: String?) {
        val body = json.encodeToString(EmailChangeBody.serializer(), EmailChangeBody(email, password))
        sendUnit("POST", "me/email", body)
    }

    suspend fun cancelEmailChange() {
        sendUnit("DELETE", "me/email", null)
    }

    suspend fun notification(id: String): AppNotification =
        json.decodeFromString(AppNotification.serializer(), execute("GET", "notifications/${encode(id)}", null))

    suspend fun unfollow(username: String) {
        sendUnit("DELETE", "users/${encode(username)}/follow", null)
    }

    suspend fun followers(username: String, cursor: String?): UserPage =
        json.decodeFromString(UserPage.serializer(), execute("GET", "users/${encode(username)}/followers${cursorQuery(cursor)}", null))

    suspend fun following(username: String, cursor: String?): UserPage =
        json.decodeFromString(UserPage.serializer(), execute("GET", "users/${encode(username)}/following${cursorQuery(cursor)}", null))

}
