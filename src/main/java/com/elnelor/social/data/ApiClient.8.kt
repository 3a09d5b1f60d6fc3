package com.elnelor.social.data

import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString

class ApiClient {

    /**
     * The clientMessageId travels with the body, letting the reply for this send be matched to the
     * local copy of the message.
     */
    suspend fun sendStreamMessage(id: String, body: String, clientMessageId: String) {
        sendUnit(
            "POST",
            "streams/" + encode(id) + "/messages",
            json.encodeToString(SendStreamMessageBody(body, clientMessageId)),
        )
    }

    suspend fun removeStreamMessage(id: String, message: String) {
        // Both the stream id and the message id are encoded separately so a '/' in either cannot
        // add a path segment. No body is sent.
        sendUnit("DELETE", "streams/" + encode(id) + "/messages/" + encode(message), null)
    }

    suspend fun moderateStream(id: String, username: String, action: String) {
        sendUnit(
            "POST",
            "streams/" + encode(id) + "/moderation",
            json.encodeToString(ModerateStreamBody(username, action)),
        )
    }

    suspend fun reportStream(id: String, reason: ReportReason, details: String?) {
        sendUnit(
            "POST",
            "reports",
            json.encodeToString(ReportBody(reportedStreamId = id, reason = reason, details = details)),
        )
    }

    /**
     * Shares the "reports" endpoint with reportStream; only the added reportedStreamMessageId
     * marks the report as aimed at one message rather than the whole stream.
     */
    suspend fun reportStreamMessage(id: String, message: String, reason: ReportReason, details: String?) {
        sendUnit(
            "POST",
            "reports",
            json.encodeToString(
                ReportBody(
                    reportedStreamId = id,
                    reportedStreamMessageId = message,
                    reason = reason,
                    details = details,
                ),
            ),
        )
    }

    suspend fun startCall(conversationId: String, kind: String): CallInfo {
        val body = json.encodeToString(StartCallBody(conversationId, kind))
        return json.decodeFromString<CallInfo>(execute("POST", "calls", body))
    }

    suspend fun call(id: String): CallInfo {
        val path = "calls/" + encode(id)
        return json.decodeFromString<CallInfo>(execute("GET", path, null))
    }

    /**
     * Registration is a PUT on a fixed collection path with the installation in the body, while
     * removal puts the installation in the path.
     */
    suspend fun registerPushDevice(installation: String, token: String, build: Int): PushRegistration {
        val body = json.encodeToString(RegisterPushBody(installation, token, build))
        return json.decodeFromString<PushRegistration>(execute("PUT", "push/devices", body))
    }

    suspend fun unregisterPushDevice(installation: String) {
        sendUnit("DELETE", "push/devices/" + encode(installation), null)
    }

    suspend fun pushStatus(installation: String): PushServerStatus {
        // The installation id goes in the query string, so it is encoded before being appended; an
        // id holding '&' or '=' would otherwise split into extra parameters.
        val path = "push/status?installation_id=" + encode(installation)
        return json.decodeFromString<PushServerStatus>(execute("GET", path, null))
    }

    suspend fun pushReceipt(receipt: PushReceipt) {
        sendUnit("POST", "push/receipts", json.encodeToString(receipt))
    }

    suspend fun callRinging(id: String): CallInfo {
        val path = "calls/" + encode(id) + "/ringing"
        // The call state endpoints take an empty JSON object as body.
        return json.decodeFromString<CallInfo>(execute("POST", path, "{}"))
    }

    /**
     * Same empty-object body as callRinging; each call-state step returns the updated CallInfo so
     * callers can take the new state from the reply.
     */
    suspend fun acceptCall(id: String): CallInfo {
        val path = "calls/" + encode(id) + "/accept"
        return json.decodeFromString<CallInfo>(execute("POST", path, "{}"))
    }

    suspend fun callConnected(id: String): CallInfo {
        val path = "calls/" + encode(id) + "/connected"
        return json.decodeFromString<CallInfo>(execute("POST", path, "{}"))
    }
}
