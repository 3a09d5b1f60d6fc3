// Stand-in server's broadcast endpoints (see StandInServer.kt): going live (create, resume, mine, a user's
// stream, heartbeat, end, gift summary), watching (the media room's URL and token), and the media room
// itself: the websocket LiveKitStandIn.kt joins at <url>/rtc with a token issued here. The stream goes
// live when its broadcaster joins the room, "reconnecting" when that socket drops, and ending it sends
// every room socket of the stream a leave frame. Registered before streamRoutes, so its watch wins.
package com.elnelor.social.stubs

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import mockwebserver3.MockResponse
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener

/** The StreamInfo of [stream] with its end reason. */
private fun StandInState.broadcastJson(viewer: User, stream: StoredStream): JsonObject =
    JsonObject(streamJson(viewer, stream) + ("end_reason" to JsonPrimitive(broadcasts[stream.id]?.endReason)))

/** The stream in the path, for its broadcaster only. */
private fun Call.own(user: User): StoredStream = stream().also { if (it.broadcasterId != user.id) fail(403, "forbidden") }

private val StoredStream.finished get() = state == "ended" || state == "failed"

/** A StreamAccess: the stream and a new media-room token for [user] on it. */
private fun Call.access(user: User, stream: StoredStream, publisher: Boolean): MockResponse {
    val token = state.newId()
    state.roomGrants[token] = RoomGrant(stream.id, user.id, publisher)
    return json(buildJsonObject {
        put("stream", state.broadcastJson(user, stream))
        put("url", "wss://${request.url.host}:${request.url.port}/api/v1/livekit")
        put("token", token)
    })
}

/** Ends the stream with [reason] and sends each of its room sockets a leave frame. */
internal fun StandInState.endStream(stream: StoredStream, reason: String) {
    stream.state = "ended"
    broadcasts[stream.id]?.endReason = reason
    roomGrants.values.filter { it.streamId == stream.id }.forEach { it.socket?.send("""{"type":"leave","reason":"ROOM_DELETED"}""") }
    roomGrants.values.removeAll { it.streamId == stream.id }
}

/** A joined media room: the broadcaster's joining puts the stream live, its camera and the camera's muting are announced to the viewers. */
private class RoomListener(val state: StandInState, val grant: RoomGrant) : WebSocketListener() {
    private fun stream() = state.streams.getValue(grant.streamId)
    private fun viewers() = state.roomGrants.values.filter { it.streamId == grant.streamId && !it.publisher }

    override fun onOpen(webSocket: WebSocket, response: Response) = synchronized(state) {
        grant.socket = webSocket
        if (grant.publisher && !stream().finished) stream().state = "live"
        val broadcast = state.broadcasts[grant.streamId]
        if (!grant.publisher && broadcast?.published == true) {
            webSocket.send("""{"type":"track"}""")
            broadcast.muteFrame?.let(webSocket::send)
        }
    }

    override fun onMessage(webSocket: WebSocket, text: String) = synchronized(state) {
        if (grant.publisher && text.contains("\"publish\"")) {
            state.broadcasts[grant.streamId]?.apply { published = true; muteFrame = null }
            viewers().forEach { it.socket?.send("""{"type":"track"}""") }
        }
        // The camera's mute frame goes to the viewers, and to those who join later after its track.
        if (grant.publisher && text.contains("\"mute\"")) {
            state.broadcasts[grant.streamId]?.muteFrame = text
            viewers().forEach { it.socket?.send(text) }
        }
    }

    override fun onClosing(webSocket: WebSocket, code: Int, reason: String) { webSocket.close(code, reason) }
    override fun onClosed(webSocket: WebSocket, code: Int, reason: String) = left(webSocket)
    override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) = left(webSocket)

    private fun left(webSocket: WebSocket) = synchronized(state) {
        if (grant.socket !== webSocket) return@synchronized
        grant.socket = null
        if (grant.publisher && stream().state == "live") {
            stream().state = "reconnecting"
            state.broadcasts[grant.streamId]?.published = false
        }
    }
}

fun Routes.broadcastRoutes() {
    // Going live; the same client_request_id again is the same stream, a second stream on air is refused.
    on("POST", "streams") {
        val user = me()
        val body = body()
        val title = body.text("title")?.trim()?.takeIf { it.isNotEmpty() } ?: fail(400, "invalid_title")
        val requestId = body.text("client_request_id") ?: fail(400, "invalid_body")
        val mine = state.streams.values.filter { it.broadcasterId == user.id }
        mine.firstOrNull { state.broadcasts[it.id]?.requestId == requestId }?.let { return@on access(user, it, publisher = true) }
        if (mine.any { !it.finished }) fail(409, "already_live")
        val stream = StoredStream(state.newId(), user.id, title, state = "starting")
        state.streams[stream.id] = stream
        state.broadcasts[stream.id] = Broadcast(requestId, token!!)
        access(user, stream, publisher = true)
    }
    on("GET", "streams/mine") {
        val user = me()
        val stream = state.streams.values.firstOrNull { it.broadcasterId == user.id && !it.finished }
        json(buildJsonObject { stream?.let { put("stream", state.broadcastJson(user, it)) } })
    }
    on("GET", "users/{username}/stream") {
        val viewer = me()
        val user = state.userByName(path("username")) ?: fail(404, "not_found")
        val stream = state.streams.values.firstOrNull { it.broadcasterId == user.id && (it.state == "live" || it.state == "reconnecting") }
        json(buildJsonObject { stream?.let { put("stream", state.broadcastJson(viewer, it)) } })
    }
    // Back from the background: the session asking runs the stream from now on.
    on("POST", "streams/{id}/resume") {
        val user = me()
        val stream = own(user)
        if (stream.finished) fail(409, "stream_ended")
        state.broadcasts.getValue(stream.id).session = token!!
        access(user, stream, publisher = true)
    }
    on("POST", "streams/{id}/heartbeat") {
        val user = me()
        val stream = own(user)
        if (stream.finished) fail(409, "stream_ended")
        val broadcast = state.broadcasts.getValue(stream.id)
        if (broadcast.session != token) fail(409, "stream_on_other_session")
        broadcast.heartbeats++
        json(state.broadcastJson(user, stream))
    }
    // Ending an ended stream answers it as it ended.
    on("POST", "streams/{id}/end") {
        val user = me()
        val stream = own(user)
        if (!stream.finished) state.endStream(stream, "broadcaster_ended")
        json(state.broadcastJson(user, stream))
    }
    on("GET", "streams/{id}/gifts/summary") {
        val stream = own(me())
        val gifts = state.giftTxs.filter { it.streamId == stream.id }
        json(buildJsonObject {
            put("is_trial", true)
            put("total_quantity", gifts.sumOf { it.quantity.toLong() })
            put("total_coins", gifts.sumOf { it.coins })
            putJsonArray("by_gift") {
                gifts.groupBy { it.giftCode }.forEach { (code, of) ->
                    add(buildJsonObject { put("gift_code", code); put("gift_name", of.first().giftName); put("quantity", of.sumOf { it.quantity.toLong() }); put("coins", of.sumOf { it.coins }) })
                }
            }
        })
    }
    on("POST", "streams/{id}/watch") {
        val user = me()
        val stream = stream()
        if (stream.finished) fail(409, "stream_ended")
        access(user, stream, publisher = false)
    }
    // The media room: only a token issued here for a stream still on joins it.
    on("GET", "livekit/rtc") {
        val grant = query("access_token")?.let { state.roomGrants[it] } ?: fail(401, "invalid_token")
        MockResponse.Builder().webSocketUpgrade(RoomListener(state, grant)).build()
    }
}
