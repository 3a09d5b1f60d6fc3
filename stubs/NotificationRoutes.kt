// Stand-in server endpoints for in-app notifications and push (see StandInServer.kt): notifications (paged,
// newest first), notifications/unread-count, notifications/{id}, notifications/{id}/read,
// notifications/read-all, me/follow-requests with accept and reject, push/devices and push/receipts.
package com.elnelor.social.stubs

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/** The AppNotification object; the actor is left out when that account is gone. */
fun Call.notificationJson(item: StoredNotification): JsonObject = buildJsonObject {
    put("id", item.id)
    put("kind", item.kind)
    item.actorId?.let(state.users::get)?.let { put("actor", it.authorJson()) }
    put("available", true)
    put("read", item.read)
    item.postId?.let { put("post_id", it) }
    item.commentId?.let { put("comment_id", it) }
}

private const val PAGE = 20

/** The user's notifications, newest first. */
private fun Call.notificationsOf(user: User) = state.notifications.values.filter { it.ownerId == user.id }.reversed()

private fun Call.unreadCount(user: User) = json(buildJsonObject {
    put("unread_count", state.notifications.values.count { it.ownerId == user.id && !it.read })
})

fun Routes.notificationRoutes() {
    on("GET", "notifications") {
        val user = me()
        val all = notificationsOf(user)
        json(page(all, PAGE, key = { it.id }, extra = { put("unread_count", all.count { !it.read }) }) { notificationJson(it) })
    }
    on("GET", "notifications/unread-count") { unreadCount(me()) }
    on("GET", "notifications/{id}") {
        val user = me()
        val item = state.notifications[path("id")]?.takeIf { it.ownerId == user.id } ?: fail(404, "not_found")
        json(notificationJson(item))
    }
    on("POST", "notifications/{id}/read") {
        val user = me()
        val item = state.notifications[path("id")]?.takeIf { it.ownerId == user.id } ?: fail(404, "not_found")
        item.read = true
        unreadCount(user)
    }
    // Marks up_to and everything older read; without up_to, everything.
    on("POST", "notifications/read-all") {
        val user = me()
        val all = notificationsOf(user)
        val from = body().text("up_to")?.let { id -> all.indexOfFirst { it.id == id }.takeIf { it >= 0 } ?: fail(404, "not_found") } ?: 0
        all.drop(from).forEach { it.read = true }
        unreadCount(user)
    }
    // The requesting users, oldest request first.
    on("GET", "me/follow-requests") {
        val user = me()
        val all = state.followRequests.filter { it.second == user.id }.map { state.users.getValue(it.first) }
        json(page(all, PAGE, key = { it.username }, extra = { put("total", all.size) }) {
            buildJsonObject { put("username", it.username); put("display_name", it.displayName) }
        })
    }
    on("POST", "me/follow-requests/{username}/{answer}") {
        val user = me()
        val accept = when (path("answer")) { "accept" -> true; "reject" -> false; else -> fail(404, "not_found") }
        val requester = state.userByName(path("username")) ?: fail(404, "not_found")
        if (!state.answerFollowRequest(requester, user, accept)) fail(404, "not_found")
        noContent()
    }
    // One registration per installation and account; a new account on the installation gets a new one.
    on("PUT", "push/devices") {
        val user = me()
        val body = body()
        val installation = body.text("installation_id") ?: fail(400, "invalid_body")
        body.text("token") ?: fail(400, "invalid_body")
        if (state.pushDevices[installation] != user.id) state.pushRegistrations[installation] = state.newId()
        state.pushDevices[installation] = user.id
        json(buildJsonObject { put("registration_id", state.pushRegistrations.getValue(installation)) })
    }
    on("DELETE", "push/devices/{installation}") {
        val user = me()
        val installation = path("installation")
        if (state.pushDevices[installation] == user.id) {
            state.pushDevices.remove(installation)
            state.pushRegistrations.remove(installation)
        }
        noContent()
    }
    on("POST", "push/receipts") {
        me()
        val body = body()
        if (body.text("push") == null || body.text("result") == null) fail(400, "invalid_body")
        state.pushReceipts += body
        noContent()
    }
}
