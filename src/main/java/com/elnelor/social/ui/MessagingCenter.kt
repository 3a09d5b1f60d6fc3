package com.elnelor.social.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.elnelor.social.data.ApiClient
import com.elnelor.social.data.ApiException
import com.elnelor.social.data.LiveEvent
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.launch
import okhttp3.WebSocket

/**
 * The realtime connection of a signed-in session: the `live` socket while the app is on screen
 * (or a call holds it), its events for the chats, the conversation list and calls, typing frames
 * out, messages still being sent, and the unread-conversations count of the Messages tab.
 */
class MessagingCenter(private val api: ApiClient, private val onUnauthorized: () -> Unit) {
    /** A conversation was read up to a seq on another device. */
    var onReadElsewhere: (String, Long) -> Unit = { _, _ -> }
    var onAccountChanged: () -> Unit = {}
    var kit: ChatMediaKit = ChatMediaKit.inert()
    /** True while a call or a live session holds the device; the socket then stays open. */
    var busyElsewhere: () -> Boolean = { false }

    private val _events = MutableSharedFlow<LiveEvent>(extraBufferCapacity = 64)
    val events: SharedFlow<LiveEvent> = _events

    /** Messages still being sent, by conversation; they outlive the chat screen that sent them. */
    val pending: MutableMap<String, List<PendingMessage>> = mutableStateMapOf()

    var unreadConversations by mutableLongStateOf(0L); private set
    var connected by mutableStateOf(false); private set

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    private var socket: WebSocket? = null
    private var reconnect: Job? = null
    private var failures = 0
    private var started = false
    private var held = false
    private var closed = false
    private var tickets = 0L
    private var applied = 0L

    fun start() {
        started = true
        connect()
    }

    fun stop() {
        started = false
        if (!held && !busyElsewhere()) disconnect()
    }

    /** A call keeps the socket open while the app is off screen. */
    fun hold(on: Boolean) {
        held = on
        if (on) connect() else if (!started && !busyElsewhere()) disconnect()
    }

    fun close() {
        closed = true
        disconnect()
        scope.cancel()
    }

    fun sendTyping(conversationId: String, typing: Boolean) {
        socket?.send(api.typingFrame(conversationId, typing))
    }

    /**
     * Taken before a request whose reply carries the unread count; [applyCount] then ignores a
     * count older than one already shown.
     */
    fun countTicket(): Long = ++tickets

    fun applyCount(ticket: Long, unread: Long) {
        if (ticket < applied) return
        applied = ticket
        unreadConversations = unread
    }

    private fun connect() {
        if (closed || socket != null) return
        reconnect?.cancel()
        socket = api.openLive(
            onEvent = { event -> scope.launch { deliver(event) } },
            onClosed = { webSocket -> scope.launch { ended(webSocket) } },
        )
    }

    private fun disconnect() {
        reconnect?.cancel()
        val open = socket ?: return
        socket = null
        connected = false
        open.close(1000, null)
    }

    private fun deliver(event: LiveEvent) {
        when (event) {
            LiveEvent.Ready -> {
                connected = true
                failures = 0
                refreshCount()
            }
            is LiveEvent.Unread -> {
                applyCount(countTicket(), event.unreadConversations)
                val conversation = event.conversationId
                val seq = event.readSeq
                if (conversation != null && seq != null) onReadElsewhere(conversation, seq)
            }
            LiveEvent.AccountChanged -> onAccountChanged()
            else -> Unit
        }
        _events.tryEmit(event)
    }

    private fun ended(webSocket: WebSocket) {
        if (socket !== webSocket) return
        socket = null
        connected = false
        if (closed || !(started || held)) return
        // Back off up to half a minute; a failed socket may mean the session ended, which the
        // count request finds out.
        val wait = (1_000L shl failures.coerceAtMost(5)).coerceAtMost(30_000L)
        failures++
        reconnect = scope.launch {
            delay(wait)
            refreshCount()
            connect()
        }
    }

    private fun refreshCount() {
        scope.launch {
            val ticket = countTicket()
            try {
                applyCount(ticket, api.unreadConversations().unreadConversations)
            } catch (e: ApiException) {
                if (e.status == 401) onUnauthorized()
            }
        }
    }
}
