/*
 * Feeds raw text frames into LiveWebSocketListener and compares the LiveEvent list it hands to its
 * first callback. The socket is a dynamic proxy that answers every call with null, so no
 * connection is opened. The ApiClient has a local address and a null token.
 */
package com.elnelor.social.data

import java.lang.reflect.Proxy
import okhttp3.WebSocket
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LiveWebSocketListenerTest {
    @Test
    fun framesBecomeEventsAndIncompleteOrUnknownOnesAreDropped() {
        val events = mutableListOf<LiveEvent>()
        val listener = LiveWebSocketListener(events::add, ApiClient("https://127.0.0.1/", "test", { null }), {})
        val socket = Proxy.newProxyInstance(WebSocket::class.java.classLoader, arrayOf(WebSocket::class.java)) { _, _, _ -> null } as WebSocket
        val message = """{"id":"m1","conversation_id":"c1","seq":4,"client_message_id":"k","body":"hi","created_at":"t","from_me":false}"""
        listOf(
            """{"type":"ready"}""",
            """{"type":"message","message":$message}""",
            """{"type":"typing","conversation_id":"c1","typing":true}""",
            """{"type":"read","conversation_id":"c1"}""",
            """{"type":"call_signal","call_id":"call1","signal":{"seq":2,"kind":"offer","payload":"sdp"}}""",
            """{"type":"something_new","conversation_id":"c1"}""",
            """not json""",
        ).forEach { listener.onMessage(socket, it) }
        // Seven frames give four events. The read, something_new and non-JSON frames produce
        // nothing. The typing event carries 6_000, a value that the frame itself does not contain.
        assertEquals(
            listOf(
                LiveEvent.Ready,
                LiveEvent.NewMessage("c1", ChatMessage("m1", "c1", 4, "k", "hi", "t", false)),
                LiveEvent.Typing("c1", true, 6_000),
                LiveEvent.CallSignalArrived("call1", CallSignal(2, "offer", "sdp")),
            ),
            events,
        )
    }
}
