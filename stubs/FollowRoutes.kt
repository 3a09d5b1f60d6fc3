// Stand-in server endpoints for following (see StandInServer.kt): PUT and DELETE users/{username}/follow,
// as the orbit card calls them (a request for private accounts). The profile area's routes cover the
// same endpoints; one of the two goes when both areas are in.
package com.elnelor.social.stubs

import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

fun Routes.followRoutes() {
    on("PUT", "users/{username}/follow") {
        val viewer = me()
        val user = state.userByName(path("username")) ?: fail(404, "not_found")
        if (user == viewer) fail(400, "cannot_follow_self")
        val requested = (viewer.id to user.id) !in state.follows && (user.settings["is_private"] as JsonPrimitive).content == "true"
        if (requested) state.requestFollow(viewer, user) else state.follows += viewer.id to user.id
        json(buildJsonObject { put("requested", requested) })
    }
    // Unfollows, or withdraws a pending request.
    on("DELETE", "users/{username}/follow") {
        val viewer = me()
        val user = state.userByName(path("username")) ?: fail(404, "not_found")
        state.follows -= viewer.id to user.id
        state.followRequests -= viewer.id to user.id
        noContent()
    }
}
