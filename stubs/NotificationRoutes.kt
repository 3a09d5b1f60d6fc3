// Stand-in server endpoints for in-app notifications (see StandInServer.kt): notifications/{id}.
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
}

fun Routes.notificationRoutes() {
    on("GET", "notifications/{id}") {
        val user = me()
        val item = state.notifications[path("id")]?.takeIf { it.ownerId == user.id } ?: fail(404, "not_found")
        json(notificationJson(item))
    }
}
