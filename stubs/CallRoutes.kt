// Stand-in server endpoints for calls (see StandInServer.kt): calls/{id}, calls/{id}/ringing and calls/{id}/end.
package com.elnelor.social.stubs

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/** The CallInfo object as [viewer] sees it; the stand-in keeps no devices, so every session is "here". */
fun Call.callJson(call: StoredCall, viewer: User): JsonObject = buildJsonObject {
    val caller = viewer.id == call.callerId
    put("id", call.id)
    put("state", call.state)
    put("is_caller", caller)
    put("here", true)
    put("missed", !caller && call.state == "ended" && !call.answered)
    put("is_video", call.video)
    put("version", call.version)
    put("end_reason", call.endReason)
    put("peer", state.users.getValue(if (caller) call.calleeId else call.callerId).authorJson())
}

/** The signed-in participant and the call in the path; 404 for others. */
private fun Call.participation(): Pair<User, StoredCall> {
    val user = me()
    return user to (state.calls[path("id")]?.takeIf { user.id == it.callerId || user.id == it.calleeId } ?: fail(404, "not_found"))
}

fun Routes.callRoutes() {
    on("GET", "calls/{id}") {
        val (user, call) = participation()
        json(callJson(call, user))
    }
    // A callee device rings: an inviting call becomes ringing; a call past ringing is refused.
    on("POST", "calls/{id}/ringing") {
        val (user, call) = participation()
        if (user.id != call.calleeId || call.state !in listOf("inviting", "ringing")) fail(409, "call_not_ringing")
        if (call.state == "inviting") { call.state = "ringing"; call.version++ }
        json(callJson(call, user))
    }
    // Either side ends the call: the client's failure reason, else what the state implies.
    on("POST", "calls/{id}/end") {
        val (user, call) = participation()
        if (call.state != "ended") state.endCall(call, body().text("reason") ?: when {
            call.state !in listOf("inviting", "ringing") -> "hangup"
            user.id == call.callerId -> "cancelled"
            else -> "declined"
        })
        json(callJson(call, user))
    }
}
