// Stand-in server endpoints for calls (see StandInServer.kt): calls (place), calls/{id}, ringing, accept, connected,
// end, ice and signals (list and send). Every state change bumps the call's version and sends a `call` frame to both
// participants' live sockets (StandInState.moveCall); a sent signal goes to the other participant as a `call_signal` frame.
package com.elnelor.social.stubs

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray

/** The CallInfo object as [viewer] sees it; the stand-in keeps no devices, so every session is "here". */
fun StandInState.callJson(call: StoredCall, viewer: User): JsonObject = buildJsonObject {
    val caller = viewer.id == call.callerId
    put("id", call.id)
    put("state", call.state)
    put("is_caller", caller)
    put("here", true)
    put("missed", !caller && call.state == "ended" && !call.answered)
    put("is_video", call.video)
    put("version", call.version)
    put("end_reason", call.endReason)
    put("peer", users.getValue(if (caller) call.calleeId else call.callerId).authorJson())
}

/** The signed-in participant and the call in the path; 404 for others. */
private fun Call.participation(): Pair<User, StoredCall> {
    val user = me()
    return user to (state.calls[path("id")]?.takeIf { user.id == it.callerId || user.id == it.calleeId } ?: fail(404, "not_found"))
}

private fun StandInState.inCall(user: User) = calls.values.any { it.state != "ended" && user.id in listOf(it.callerId, it.calleeId) }

fun Routes.callRoutes() {
    // The caller places a call to the other member of the conversation.
    on("POST", "calls") {
        val user = me()
        val body = body()
        val conversation = state.conversations[body.text("conversation_id")]?.takeIf { user.id in it.members } ?: fail(404, "not_found")
        val peer = state.users.getValue(conversation.members.first { it != user.id })
        if (state.inCall(user)) fail(409, "already_in_call")
        if (state.inCall(peer)) fail(409, "callee_busy")
        json(state.callJson(state.startCall(user, peer, body.text("kind") == "video"), user))
    }
    on("GET", "calls/{id}") {
        val (user, call) = participation()
        json(state.callJson(call, user))
    }
    // A callee device rings: an inviting call becomes ringing; a call past ringing is refused.
    on("POST", "calls/{id}/ringing") {
        val (user, call) = participation()
        if (user.id != call.calleeId || call.state !in listOf("inviting", "ringing")) fail(409, "call_not_ringing")
        if (call.state == "inviting") state.moveCall(call, "ringing")
        json(state.callJson(call, user))
    }
    // The callee answers a call still inviting or ringing.
    on("POST", "calls/{id}/accept") {
        val (user, call) = participation()
        if (call.state == "ended") fail(409, "call_ended")
        if (user.id != call.calleeId || call.state !in listOf("inviting", "ringing")) fail(409, "call_answered_elsewhere")
        call.answered = true
        state.moveCall(call, "accepted")
        json(state.callJson(call, user))
    }
    // Media is up on a side: an accepted call becomes connected.
    on("POST", "calls/{id}/connected") {
        val (user, call) = participation()
        if (call.state !in listOf("accepted", "connected")) fail(409, if (call.state == "ended") "call_ended" else "call_not_accepted")
        if (call.state == "accepted") state.moveCall(call, "connected")
        json(state.callJson(call, user))
    }
    // Either side ends the call: the client's failure reason, else what the state implies.
    on("POST", "calls/{id}/end") {
        val (user, call) = participation()
        if (call.state != "ended") state.endCall(call, body().text("reason") ?: when {
            call.state !in listOf("inviting", "ringing") -> "hangup"
            user.id == call.callerId -> "cancelled"
            else -> "declined"
        })
        json(state.callJson(call, user))
    }
    // One relay server with credentials for this call.
    on("GET", "calls/{id}/ice") {
        val (_, call) = participation()
        if (call.state == "ended") fail(409, "call_ended")
        json(buildJsonObject {
            putJsonArray("servers") {
                add(buildJsonObject {
                    putJsonArray("urls") { add(JsonPrimitive("turn:127.0.0.1:3478?transport=udp")) }
                    put("username", call.id)
                    put("credential", state.newId())
                })
            }
        })
    }
    // The other side's signals after a seq.
    on("GET", "calls/{id}/signals") {
        val (user, call) = participation()
        val after = query("after")?.toLongOrNull() ?: 0
        json(buildJsonObject {
            putJsonArray("items") {
                call.signals.filter { (sender, signal) -> sender != user.id && (signal.getValue("seq") as JsonPrimitive).content.toLong() > after }.forEach { add(it.second) }
            }
        })
    }
    // A signal for the other side, kept for its list and pushed to its live sockets.
    on("POST", "calls/{id}/signals") {
        val (user, call) = participation()
        val body = body()
        val kind = body.text("kind") ?: fail(400, "invalid_body")
        val payload = body.text("payload") ?: fail(400, "invalid_body")
        if (call.state == "ended") fail(409, "call_ended")
        val signal = buildJsonObject { put("seq", call.signals.size + 1L); put("kind", kind); put("payload", payload) }
        call.signals += user.id to signal
        state.push(if (user.id == call.callerId) call.calleeId else call.callerId, buildJsonObject {
            put("type", "call_signal")
            put("call_id", call.id)
            put("signal", signal)
        }.toString())
        json(buildJsonObject { put("seq", signal.getValue("seq")) })
    }
}
