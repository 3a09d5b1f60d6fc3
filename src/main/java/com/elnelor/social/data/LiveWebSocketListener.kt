/*
 * Turns each text frame from the live socket into a LiveEvent chosen by its type field and passes
 * it to onEvent. Frames that fail to decode, have an unknown type, or lack the fields their type
 * needs are dropped. A clean close and a failure both hand the socket to the same callback, so the
 * caller treats them alike.
 */
package com.elnelor.social.data

import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener

internal class LiveWebSocketListener(
    private val onEvent: (LiveEvent) -> Unit,
    private val client: ApiClient,
    private val onClosedCallback: (WebSocket) -> Unit,
) : WebSocketListener() {
    override fun onMessage(webSocket: WebSocket, text: String) {
        // A frame that fails to decode is dropped without any report.
        val frame = runCatching { client.json.decodeFromString(LiveFrame.serializer(), text) }.getOrNull() ?: return
        val event = when (frame.type) {
            "ready" -> LiveEvent.Ready
            "message" -> frame.message?.let { LiveEvent.NewMessage(frame.conversationId ?: it.conversationId, it) }
            "message_changed" -> frame.message?.let {
                LiveEvent.MessageChanged(frame.conversationId ?: it.conversationId, it)
            }
            "message_hidden" -> frame.conversationId?.let { conversationId ->
                frame.seq?.let { seq -> LiveEvent.MessageHidden(conversationId, seq) }
            }
            "typing" -> frame.conversationId?.let { conversationId ->
                frame.typing?.let { typing ->
                    LiveEvent.Typing(conversationId, typing, frame.expiresInMs ?: 6_000L)
                }
            }
            "read" -> frame.conversationId?.let { conversationId ->
                frame.seq?.let { seq -> LiveEvent.Read(conversationId, seq) }
            }
            "preferences" -> frame.conversationId?.let { conversationId ->
                LiveEvent.PreferencesChanged(conversationId)
            }
            "account_changed" -> LiveEvent.AccountChanged
            "follow_requests" -> LiveEvent.FollowRequestsChanged
            "reactions" -> frame.conversationId?.let { conversationId ->
                frame.seq?.let { seq ->
                    LiveEvent.ReactionsChanged(conversationId, seq, frame.reactions ?: emptyList())
                }
            }
            "call" -> frame.call?.let { LiveEvent.CallChanged(it) }
            "call_signal" -> frame.callId?.let { callId ->
                frame.signal?.let { signal -> LiveEvent.CallSignalArrived(callId, signal) }
            }
            "unread" -> frame.unreadConversations?.let { unread ->
                LiveEvent.Unread(unread, frame.conversationId, frame.readSeq)
            }
            else -> null
        }
        // An event is only delivered once its payload is fully present.
        if (event != null) onEvent(event)
    }

    override fun onClosed(webSocket: WebSocket, code: Int, reason: String) = onClosedCallback(webSocket)

    override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) = onClosedCallback(webSocket)
}
