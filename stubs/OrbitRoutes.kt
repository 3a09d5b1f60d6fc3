// Stand-in server endpoints for the orbit view (see StandInServer.kt): orbit?ring=&limit=&cursor= (the
// viewer's following, followers or discover ring, paged) and orbit/users/{username} (one person's card),
// computed from the follow graph in StandInState.
package com.elnelor.social.stubs

import java.time.Duration
import java.time.Instant
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/** The OrbitPerson object of [person] as [viewer] sees it, with the stories of the last 24 hours that the viewer may see. */
private fun StandInState.orbitPerson(viewer: User, person: User): JsonObject = buildJsonObject {
    val followsViewer = (person.id to viewer.id) in follows
    val stories = (if (canSeeStories(viewer, person.id)) published(person.id) else emptyList())
        .map { it to Instant.parse(it.publishedAt).plus(Duration.ofHours(24)) }.filter { it.second.isAfter(Instant.now()) }
    put("id", person.id)
    put("username", person.username)
    put("display_name", person.displayName)
    put("avatar_id", person.avatarId)
    put("planet_color", person.planetColor)
    put("is_private", (person.settings["is_private"] as? JsonPrimitive)?.content == "true")
    put("is_following", (viewer.id to person.id) in follows)
    put("follows_viewer", followsViewer)
    put("follow_requested", (viewer.id to person.id) in followRequests)
    put("can_message", person != viewer && allows(person, "message_permission", viewer))
    put("story_count", stories.size)
    put("story_unseen", stories.any { viewer.id !in it.first.viewers })
    put("story_valid_until", stories.maxOfOrNull { it.second }?.toString())
    put("mutual_count", follows.count { (a, b) -> a == viewer.id && (b to person.id) in follows })
}

/** The ring's people: followings and followers most recent first; discover is everyone else, most mutuals first. */
private fun StandInState.ring(viewer: User, ring: String): List<User> = when (ring) {
    "following" -> follows.filter { it.first == viewer.id }.reversed().map { users.getValue(it.second) }
    "followers" -> follows.filter { it.second == viewer.id }.reversed().map { users.getValue(it.first) }
    "discover" -> users.values.filter { it != viewer && (viewer.id to it.id) !in follows && (it.id to viewer.id) !in follows }
        .sortedWith(compareByDescending<User> { u -> follows.count { (a, b) -> a == viewer.id && (b to u.id) in follows } }.thenBy { it.username })
    else -> fail(400, "invalid_ring")
}

fun Routes.orbitRoutes() {
    // The cursor is the username the previous page ended with.
    on("GET", "orbit") {
        val viewer = me()
        val all = state.ring(viewer, query("ring").orEmpty())
        val limit = query("limit")?.toIntOrNull()?.takeIf { it in 1..50 } ?: fail(400, "invalid_limit")
        json(page(all, limit, key = { it.username }, extra = { put("total", all.size); put("server_time", Instant.now().toString()) }) {
            state.orbitPerson(viewer, it)
        })
    }
    on("GET", "orbit/users/{username}") {
        val viewer = me()
        val person = state.userByName(path("username")) ?: fail(404, "not_found")
        json(buildJsonObject {
            put("person", state.orbitPerson(viewer, person))
            put("server_time", Instant.now().toString())
        })
    }
}
