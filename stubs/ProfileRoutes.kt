// Stand-in server endpoints for profiles and people (see StandInServer.kt): users/{username} and its
// posts, follow (a request for private accounts), followers and following, block (unblock: SettingsRoutes.kt), user search,
// me/profile, me/avatar and me/followers/{username}.
package com.elnelor.social.stubs

import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import javax.imageio.ImageIO
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

private val USERNAME = Regex("[a-z][a-z0-9_]{2,29}")
private val PLANETS = setOf("ocean", "cosmic", "gold", "nebula", "emerald", "ice")
private const val PAGE = 20

/** The user in the path; 404 when missing or when they blocked the viewer. */
private fun Call.target(viewer: User): User =
    state.userByName(path("username"))?.takeIf { viewer.id !in it.blocked } ?: fail(404, "not_found")

private fun StandInState.follows(a: User, b: User) = (a.id to b.id) in follows

/** The viewer sees [owner]'s posts and lists: their own, or unblocked and public or followed. */
private fun StandInState.canView(viewer: User, owner: User) =
    viewer == owner || (!blockedEitherWay(viewer, owner) && (!isPrivate(owner) || follows(viewer, owner)))

private fun StandInState.summary(viewer: User, user: User): JsonObject = buildJsonObject {
    put("username", user.username)
    put("display_name", user.displayName)
    put("avatar_id", user.avatarId)
    put("follow_state", when {
        follows(viewer, user) -> "following"
        (viewer.id to user.id) in followRequests -> "requested"
        else -> "none"
    })
    put("is_self", viewer == user)
}

fun Routes.profileRoutes() {
    on("GET", "users/{username}") {
        val viewer = me()
        val user = target(viewer)
        json(buildJsonObject {
            put("username", user.username)
            put("display_name", user.displayName)
            put("bio", user.bio)
            put("created_at", user.createdAt)
            put("blocked_by_viewer", user.id in viewer.blocked)
            put("follower_count", state.follows.count { it.second == user.id })
            put("following_count", state.follows.count { it.first == user.id })
            put("is_following", state.follows(viewer, user))
            put("follows_viewer", state.follows(user, viewer))
            put("avatar_id", user.avatarId)
            put("is_private", state.isPrivate(user))
            put("follow_requested", (viewer.id to user.id) in state.followRequests)
            put("can_view_content", state.canView(viewer, user))
            put("planet_color", user.planetColor)
        })
    }
    // Newest first; followers-only posts to followers and the author.
    on("GET", "users/{username}/posts") {
        val viewer = me()
        val user = target(viewer)
        val shown = if (!state.canView(viewer, user)) emptyList() else state.posts.values.filter {
            it.authorId == user.id && (it.visibility == "public" || viewer == user || state.follows(viewer, user))
        }.reversed()
        json(page(shown, PAGE) { state.postJson(it, viewer) })
    }
    on("PUT", "users/{username}/follow") {
        val viewer = me()
        val user = target(viewer)
        when {
            user == viewer -> fail(400, "cannot_follow_self")
            state.blockedEitherWay(viewer, user) -> fail(403, "cannot_follow_blocked")
        }
        val requested = !state.follows(viewer, user) && state.isPrivate(user)
        if (requested) state.requestFollow(viewer, user)
        else if (state.follows.add(viewer.id to user.id)) state.notify(user, "follow", viewer)
        json(buildJsonObject { put("requested", requested) })
    }
    // Unfollows, or withdraws a pending request (as a refusal, which keeps the pending count right).
    on("DELETE", "users/{username}/follow") {
        val viewer = me()
        val user = target(viewer)
        state.follows -= viewer.id to user.id
        state.answerFollowRequest(viewer, user, accept = false)
        noContent()
    }
    for (list in listOf("followers", "following")) on("GET", "users/{username}/$list") {
        val viewer = me()
        val user = target(viewer)
        if (!state.canView(viewer, user)) fail(403, "forbidden")
        val ids = if (list == "followers") state.follows.filter { it.second == user.id }.map { it.first }
        else state.follows.filter { it.first == user.id }.map { it.second }
        val people = ids.map(state.users::getValue).filterNot { state.blockedEitherWay(viewer, it) }
        json(page(people, PAGE) { state.summary(viewer, it) })
    }
    // Blocking ends the follows and requests between the two; unblocking is among the settings' routes.
    on("PUT", "users/{username}/block") {
        val viewer = me()
        val user = state.userByName(path("username")) ?: fail(404, "not_found")
        if (user == viewer) fail(400, "cannot_block_self")
        viewer.blocked += user.id
        state.follows -= viewer.id to user.id
        state.follows -= user.id to viewer.id
        state.answerFollowRequest(viewer, user, accept = false)
        state.answerFollowRequest(user, viewer, accept = false)
        noContent()
    }
    // By part of the username or display name, at least two characters.
    on("GET", "users") {
        val viewer = me()
        val q = query("q").orEmpty().trim()
        if (q.length < 2) fail(400, "query_too_short")
        val found = state.users.values
            .filter { it.username.contains(q, ignoreCase = true) || it.displayName.contains(q, ignoreCase = true) }
            .filterNot { state.blockedEitherWay(viewer, it) }
            .sortedBy { it.username }
        json(page(found, PAGE) { state.summary(viewer, it) })
    }
    // The username is permanent: a valid but different one is refused.
    on("PATCH", "me/profile") {
        val user = me()
        val body = body()
        val username = body.text("username") ?: user.username
        val displayName = body.text("display_name")?.trim() ?: user.displayName
        val bio = body.text("bio") ?: user.bio
        val planet = body.text("planet_color") ?: user.planetColor
        when {
            !USERNAME.matches(username) -> fail(400, "invalid_username")
            username != user.username -> fail(400, "username_permanent")
            displayName.isEmpty() || displayName.length > 50 -> fail(400, "invalid_display_name")
            bio.length > 300 -> fail(400, "bio_too_long")
            planet !in PLANETS -> fail(400, "invalid_body")
        }
        user.displayName = displayName
        user.bio = bio
        user.planetColor = planet
        json(user.accountJson())
    }
    // The square crop: its left and top as fractions of the width and height, its side as a
    // fraction of the shorter side.
    on("PUT", "me/avatar") {
        val user = me()
        val image = runCatching { ImageIO.read(ByteArrayInputStream(raw())) }.getOrNull() ?: fail(400, "invalid_image")
        val (x, y, size) = listOf("crop_x", "crop_y", "crop_size").map { query(it)?.toFloatOrNull() ?: fail(400, "invalid_crop") }
        val side = (size * minOf(image.width, image.height)).toInt()
        val left = (x * image.width).toInt()
        val top = (y * image.height).toInt()
        if (x < 0 || y < 0 || side < 1 || left + side > image.width || top + side > image.height) fail(400, "invalid_crop")
        val png = ByteArrayOutputStream().also { ImageIO.write(image.getSubimage(left, top, side, side), "png", it) }.toByteArray()
        val media = StoredMedia(state.newId(), user.id, "photo", png, side, side)
        state.media[media.id] = media
        user.avatarId = media.id
        json(user.accountJson())
    }
    on("DELETE", "me/avatar") {
        val user = me()
        user.avatarId = null
        json(user.accountJson())
    }
    on("DELETE", "me/followers/{username}") {
        val user = me()
        val follower = state.userByName(path("username")) ?: fail(404, "not_found")
        state.follows -= follower.id to user.id
        noContent()
    }
}
