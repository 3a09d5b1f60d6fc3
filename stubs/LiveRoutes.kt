// Stand-in server's `live` websocket (see StandInServer.kt): an authorized upgrade of GET api/v1/live;
// the socket is kept in StandInState.live, gets {"type":"ready"} on open and later frames through push.
package com.elnelor.social.stubs

import mockwebserver3.MockResponse
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener

private class LiveListener(val state: StandInState, val userId: String, val token: String) : WebSocketListener() {
    override fun onOpen(webSocket: WebSocket, response: Response) {
        synchronized(state) { state.live += LiveSocket(userId, token, webSocket) }
        webSocket.send("""{"type":"ready"}""")
    }

    override fun onMessage(webSocket: WebSocket, text: String) = synchronized(state) { state.liveFrame(userId, text) }

    // Answer the client's close frame, else the socket (and the server's close) waits for it.
    override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
        webSocket.close(code, reason)
    }

    override fun onClosed(webSocket: WebSocket, code: Int, reason: String) = forget(webSocket)

    override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) = forget(webSocket)

    private fun forget(webSocket: WebSocket) {
        synchronized(state) { state.live.removeAll { it.socket === webSocket } }
    }
}

fun Routes.liveRoutes() {
    on("GET", "live") {
        val user = me()
        MockResponse.Builder().webSocketUpgrade(LiveListener(state, user.id, token!!)).build()
    }
}
